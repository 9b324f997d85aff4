/*
 * Asks for the write-external-storage permission and keeps the game blocked behind modal dialogs
 * until it is granted or the user quits. Each resume runs
 * requestStorageDetailsPermissionsIfNeeded, which either tears down any open dialog once the
 * permission is held, or shows an explanation dialog whose Confirm button starts the request. The
 * system result comes back through onRequestPermissionsResult into checkPermission, which
 * re-prompts on denial. If PermissionUtils reports that the user chose not to be asked again, a
 * dialog offers only the app's Settings page or quitting. The requestingPermissions flag and the
 * two cached dialog fields are shared across these callbacks to stop duplicate prompts.
 */
package com.melvolia.prime;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.cydero.unity.CyderoUnityActivity;

import java.util.Locale;

public class NativeAndroidActivity extends CyderoUnityActivity
{
	private final String NATIVE_MANAGER = "NativeManager";
	private final String METHOD_PERMISSION_FAILED = "OnPermissionNotAllowed";
	private final String METHOD_PERMISSION_SUCCESS = "OnPermissionAllowed";
	/**
	 * Request code sent with the permission request; checkPermission ignores any result whose code
	 * differs from this one.
	 */
	private final int WRITE_EXTERNAL_STORAGE_CODE = 100;
	/**
	 * True from the moment a request is sent until it is granted or a Settings/Quit button is
	 * pressed; while true, the resume check neither prompts nor dismisses dialogs.
	 */
	private Boolean requestingPermissions = false;
	/**
	 * Cached dialogs so a resume or a repeated denial does not stack a second copy on top of one
	 * already showing; each is set back to null when it is closed.
	 */
	private AlertDialog permissionInfoDialog = null;
	private AlertDialog permissionRequiredDialog = null;

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs each time the activity comes to the front, including the return from Settings.
		requestStorageDetailsPermissionsIfNeeded();
	}

	/**
	 * Result callback for the request started in requestStoragePermission; the base class is
	 * called first so it still gets the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        Log.d("NativeActivity", String.format("onRequestPermissionResult: %s", requestCode));
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);		
		checkPermission(requestCode, permissions);		
	}
		
	/**
	 * Called from onResume, so it re-evaluates after every return to the activity, including
	 * coming back from the Settings page opened by the Permission Required dialog.
	 */
	private void requestStorageDetailsPermissionsIfNeeded()
	{		
        Log.d("NativeActivity", "requestStorageDetailsPermissionsIfNeeded:");
		
		// Asks the system directly each time rather than caching, so a grant made in Settings is
		// seen on the next resume.
		boolean isGranted = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			
		// Permission now held: close whichever dialog is still up, since its request no longer
		// applies.
		if( isGranted && !requestingPermissions )
		{
			if( permissionRequiredDialog != null )
			{
				Log.d("NativeActivity", "requestStorageDetailsPermissionsIfNeeded: will dismiss PermissionsRequired Dialog");
				
				// The dialog was built non-cancelable, so it is made cancelable before cancel and
				// dismiss, and the field is cleared so a later denial builds a new one.
				permissionRequiredDialog.setCancelable( true );
				permissionRequiredDialog.cancel();
				permissionRequiredDialog.dismiss();
				permissionRequiredDialog = null;
			}
			
			if( permissionInfoDialog != null )
			{
				Log.d("NativeActivity", "requestStorageDetailsPermissionsIfNeeded: will dismiss PermissionsInfo Dialog");
				
				permissionInfoDialog.dismiss();
				permissionInfoDialog = null;
			}
		}
	
		// Not granted and no request in flight: choose which dialog to show; with a request in
		// flight only the log line below runs.
		if( !isGranted && !requestingPermissions )
		{
            // This value is only logged; the branch below is decided by PermissionUtils instead.
            boolean prev = this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			Log.d("NativeActivity", String.format("requestStorageDetailsPermissionsIfNeeded: prev: %s", prev ));
						
			// When this reports true the system prompt cannot be shown again, so the only route
			// left is the Settings page.
			boolean shouldNeverAskAgain = PermissionUtils.neverAskAgainSelected(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if( shouldNeverAskAgain )
			{
				Log.d("NativeActivity", "requestStorageDetailsPermissionsIfNeeded: shouldNeverAskAgain");		
				
				showPermissionRequiredDialog();
			}
			else
			{
				Log.d("NativeActivity", "requestStorageDetailsPermissionsIfNeeded: will requestStoragePermission");		
				
				showStoragePermissionInfoDialog();
			}
		}
		else
		{
            Log.d("NativeActivity", String.format("requestStorageDetailsPermissionsIfNeeded: isGranted: %s requestingPermissions: %s", isGranted, requestingPermissions) );
		}
	}
	
	/**
	 * Marks a request as in flight before handing it to NativeUtil with the request code, so
	 * resumes during the system prompt do not open another dialog.
	 */
	private void requestStoragePermission()
	{
        Log.d("NativeActivity", "requestStoragePermission: enter");		
		
		requestingPermissions = true;						
		NativeUtil.instance().NativeUtil_RequestPermission(WRITE_EXTERNAL_STORAGE_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);	
	}
	
	/**
	 * Handles the outcome of a permission request: a denial leads back into one of the two
	 * dialogs, a grant clears the in-flight flag.
	 */
	private void checkPermission( int requestCode, String[] permissions )
	{
        Log.d("NativeActivity", "checkPermission: enter");		
		
		// Results for other request codes return at once and leave requestingPermissions as it
		// was.
		if (requestCode == WRITE_EXTERNAL_STORAGE_CODE) 
		{
            Log.d("NativeActivity", "checkPermission: WRITE_EXTERNAL_STORAGE_CODE");	
        }		
		else
		{
			return;
		}
	    
        // An empty array means the request was cut short; the length test runs first, so isGranted
        // never reads element 0 of an empty array.
        if (permissions.length == 0 || isGranted(permissions) == false) 
		{
            // Permission not granted.
			Log.d("NativeActivity", String.format("checkPermission: will requestStoragePermission" ));		
			
			// Records the rationale state via PermissionUtils before the never-ask-again check
			// reads it; requestingPermissions stays true here, so only the dialog buttons or a new
			// Confirm change it.
			PermissionUtils.setShouldShowStatus(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			boolean shouldNeverAskAgain = PermissionUtils.neverAskAgainSelected(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if( shouldNeverAskAgain )
			{
				Log.d("NativeActivity", "requestStorageDetailsPermissionsIfNeeded: shouldNeverAskAgain");		
				
				showPermissionRequiredDialog();
			}
			else
			{
				showStoragePermissionInfoDialog();			
			}
        } 
		else
		{
			// Granted: clearing the flag lets the next resume take the granted branch and dismiss
			// any leftover dialog.
			requestingPermissions = false;
        }		
	}
	
	/**
	 * Checks only the first permission in the array, which is the only one
	 * requestStoragePermission asks for; the caller guarantees the array is not empty.
	 */
	private boolean isGranted( String[] permissions )
	{
		String permission = permissions[0];
		
		return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Ends the whole process, not just this activity; it is reached only from the Quit button of
	 * the Permission Required dialog.
	 */
	private void quitApplication()
	{
        Log.d("NativeActivity", "quitApplication: enter");		
		
        android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);		
	}
	
	/**
	 * Shown when the system will no longer prompt; the user can only open the app's settings or
	 * quit.
	 */
	private void showPermissionRequiredDialog()
	{
		// A cached dialog that has already been dismissed falls through and a new one is built.
		if( permissionRequiredDialog != null && permissionRequiredDialog.isShowing() )
		{
			// If we already have the Dialog in cache and it is showing, just return
			return;
		}

        Log.d("NativeActivity", "showPermissionRequiredDialog: enter");
  
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "Permission Required";
		String alertMessage = "In order to play Star Trek Fleet Command we need access to the storage on your device to store game data. Go to Settings to enable the permissions.";
		String buttonYes = "Settings >";
		String buttonNo = "Quit";

		// Text is chosen from the device-wide system locale, not the app's own configuration; any
		// language not listed keeps the English strings set above.
		Locale current = Resources.getSystem().getConfiguration().locale;		
		String languageCode = current.getLanguage();
		
		if (languageCode.equals(new Locale("fr").getLanguage()))
		{
			alertMessage = "Pour pouvoir jouer à Star Trek Fleet Command, nous devons accéder au stockage de votre appareil afin de conserver les données de jeu. Allez dans Paramètres pour activer les permissions.";
			title = "Permission nécessaire";
			buttonYes = "Paramètres >";
			buttonNo = "Quitter";
		}
		else if (languageCode.equals(new Locale("it").getLanguage()))
		{
			alertMessage = "Per giocare a Star Trek Fleet Command abbiamo bisogno di accedere alla periferica di salvataggio sul tuo apparecchio per salvare i dati di gioco. Vai su Impostazioni per concedere l'accesso.";
			title = "Autorizzazione richiesta";
			buttonYes = "Impostaziono >";
			buttonNo = "Esci";
		}
		else if (languageCode.equals(new Locale("de").getLanguage()))
		{
			alertMessage = "Um Star Trek Fleet Command zu spielen, müssen wir auf den Speicher deines Spiels zugreifen. Geh zu Einstellungen, um die Berechtigungen zu aktivieren.";
			title = "Erlaubnis benötigt";
			buttonYes = "Einstellungen >";
			buttonNo = "Beenden";
		}
		else if (languageCode.equals(new Locale("es").getLanguage()))
		{
			alertMessage = "Para jugar a Star Trek Fleet Command necesitamos acceso al almacenamiento de tu dispositivo para guardar los datos del juego. Ve a los ajustes y activa los permisos.";
			title = "Autorización requerida";
			buttonYes = "Ajustes";
			buttonNo = "Salir";
		}
		else if (languageCode.equals(new Locale("pt").getLanguage()))
		{
			alertMessage = "Para poder jogar Star Trek Fleet Command nós precisamos acessar o armazenamento do seu aparelho para salvar os dados do jogo. Vá às configurações para ativar a permissão.";
			title = "Permissão necessária";
			buttonYes = "Configurações >";
			buttonNo = "Sair";
		}
		else if (languageCode.equals(new Locale("ru").getLanguage()))
		{
			alertMessage = "Чтобы играть в Star Trek Fleet Command нам необходим доступ к хранилищу данных на вашем устройстве. Пойдите в настройки, чтобы разрешить доступ.";
			title = "Требуется разрешение";
			buttonYes = "Настройки >";
			buttonNo = "Выход";
		}
		else if (languageCode.equals(new Locale("ko").getLanguage()))
		{
			alertMessage = "Star Trek Fleet Command 앱을 계속 실행하려면 데이터를 저장할 수 있도록 기기의 저장 공간에 앱이 접근하는 것을 허용해야 합니다. 설정에서 해당 앱의 접근 권한 설정을 수정하십시오.";
			title = "접근 권한 설정";
			buttonYes = "설정 >";
			buttonNo = "종료";
		}
		else if(languageCode.equals(new Locale("ja").getLanguage()))
		{
			alertMessage = "『スタートレック：艦隊コマンド』をプレイするには、ゲームデータを保存するために、お使いのデバイスのストレージにアクセスする必要があります。「設定」に移動して、アクセス許可を有効にしてください。";
			title = "アクセス許可";
			buttonYes = "設定 >";
			buttonNo = "やめる";
		}
		else if(current.equals(Locale.TRADITIONAL_CHINESE))
        {
            alertMessage = "要玩《星空奇遇記：艦隊啟航》，我們需要進入你裝置上的儲存空間來存儲遊戲數據。前往「設定」以啟用權限許可。";
            title = "需要權限許可";
            buttonYes = "設置 >";
            buttonNo = "退出";
        }
        else if(languageCode.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()))
        {
            alertMessage = "要玩《星际迷航：舰队指挥官》，我们需要访问你设备的存储以存储游戏数据。前往设置以启用权限。";
            title = "需要权限";
            buttonYes = "设置 >";
            buttonNo = "退出";
        }
		else
        {
            Log.d("NativeActivity", String.format("Cannot handle language code %s", languageCode));
        }

        builder.setTitle(title);
		builder.setMessage(alertMessage);
		// Settings: clear the in-flight flag and the cached dialog so the resume after returning
		// from Settings runs a fresh check.
		builder.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				requestingPermissions = false;

				dialog.dismiss();
				permissionRequiredDialog = null;

                Log.d("NativeActivity", "showPermissionRequiredDialog: show settings");		
				
                // Opens this app's own details page in system settings, built from its package
                // name, where the storage permission can be switched on.
                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
			}
		});
		
		// Quit: resets state as the Settings button does, then ends the process.
		builder.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
                Log.d("NativeActivity", "showPermissionRequiredDialog: quitting");
				
                requestingPermissions = false;
				dialog.dismiss();
				
				permissionRequiredDialog = null;
				quitApplication();
			}
		});
		
		// Non-cancelable so back or an outside tap cannot close it; the user must pick one of the
		// two buttons.
		builder.setCancelable(false);
	
		// show() both builds and displays the dialog; keeping it lets the resume check dismiss it
		// once the permission appears.
		permissionRequiredDialog = builder.show();
	}

	/**
	 * Explanation shown before the system prompt; its only button starts the actual permission
	 * request.
	 */
	private void showStoragePermissionInfoDialog() 
	{
		if( permissionInfoDialog != null && permissionInfoDialog.isShowing() )
		{
			// If we already have the Dialog in cache and it is showing, just return
			return;
		}

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "External Storage Permission";
		String alertMessage = "Access to the device file system is required to complete the installation. This is needed to save game data.\nPlease approve the following permissions request to continue.";		
		String buttonOK = "Confirm";
		
		Locale current = Resources.getSystem().getConfiguration().locale;
		String languageCode = current.getLanguage();
		// Same system-locale lookup as the other dialog, using a switch on the two-letter language
		// code; unmatched codes keep the English text.
		switch(languageCode) 
		{
			case "it":
				alertMessage = "Per completare l'installazione è richiesto l'accesso al file system del dispositivo, in modo da salvare i dati di gioco.\nPer continuare, approva la seguente richiesta di permessi.";
				title = "Permesso di memorizzazione esterna";
				buttonOK = "Conferma";
				break;
				
			case "fr":
				alertMessage = "L'accès au système de fichiers de l'appareil est nécessaire pour terminer l'installation. Cette opération est requise pour sauvegarder des données de jeu.\nVeuillez approuver les demandes d'autorisation suivantes pour continuer.";
				title = "Permission de stockage externe";
				buttonOK = "Confirmer";
				break;

            case "de":
				alertMessage = "Der Zugriff auf das Gerätedateisystem ist erforderlich, um die Installation abzuschließen. Dies ist nötig, um Spieldaten zu speichern.\nBitte stimmen Sie der folgenden Berechtigungsanfrage zu, um fortzufahren.";
				title = "Externe Speicherberechtigung";
				buttonOK = "Bestätigen";
				break;

            case "es":
				alertMessage = "La aplicación necesita acceder al sistema de archivos del dispositivo para finalizar la instalación. Esto es necesario para guardar datos del juego.\nPor favor, aprueba la siguiente solicitud de permisos para continuar.";
				title = "Permiso de almacenamiento externo";
				buttonOK = "Confirmar";
				break;

			case "pt":
				alertMessage = "O acesso ao sistema de arquivos do dispositivo é necessário para completar a instalação. Isto é necessário para salvar dados do jogo.\nAprove os pedidos de permissão a seguir para continuar.";
				title = "Permissão de Armazenamento Externo";
				buttonOK = "Confirmar";
				break;

            case "ru":
				alertMessage = "Для завершения установки необходимо предоставить доступ к файловой системе вашего устройства для установки системных файлов игры.\nПредоставьте необходимые разрешения, чтобы продолжить.";
				title = "Разрешение на внешнее хранение";
				buttonOK = "Подтвердить";
				break;

			case "ko":
				alertMessage = "설치를 완료하려면 기기의 파일 시스템 액세스 권한이 필요합니다. 이 권한은 게임 데이터를 저장하는 데에 필요합니다.\n계속하려면 다음을 허가해 주십시오.";
				title = "외부 저장 공간 접근 권한";
				buttonOK = "확인";
				break;

			case "ja":                    
                alertMessage = "インストールを完了するには、デバイスのファイルシステムへのアクセスが必要となります。これはゲームデータの保存に使用されます。\n続行する場合は以下のアクセス許可を承認してください。";
				title = "外部ストレージのアクセス許可";
				buttonOK = "OK";
				break;

			// Chinese is split the same way as in the other dialog: zh_TW gets Traditional text
			// and every other zh locale gets Simplified.
			case "zh":
				if(current.equals(Locale.TRADITIONAL_CHINESE)) {
                    alertMessage = "需要存取裝置檔案系統才能完成安裝。請批准以下權限請求以繼續操作。";
                    title = "外部存儲許可";
                    buttonOK = "確認";
                }
				else {
                    alertMessage = "需要访问设备的文件系统以完成安装。请批准以下权限请求以继续。";
                    title = "外部存储权限";
                    buttonOK = "确认";
                }
                break;

            default:
			Log.d("NativeActivity", String.format("Cannot handle language code %s. Defaulting to English.", languageCode));
		}

        builder.setTitle(title);
		builder.setMessage(alertMessage);
		// The button closes the dialog on its own; the handler starts the request and clears the
		// cache so a later denial can show the dialog again.
		builder.setPositiveButton(buttonOK, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Sets requestingPermissions before the system prompt appears, which keeps the
				// following resumes from reopening this dialog.
				requestStoragePermission();
				permissionInfoDialog = null;
			}
		});
		// Non-cancelable, so the only way forward from here is the permission request.
		builder.setCancelable(false);

        permissionInfoDialog = builder.show();		
	}
}
