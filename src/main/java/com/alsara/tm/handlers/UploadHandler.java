/*
 * Queues locally stored JSON request files for upload and retries them on a repeating alarm until
 * none remain. Callers obtain the shared instance and call checkFilesToUpload or trySingleUpload.
 * Files in the app's files directory are matched by name prefix, and each is sent by its own
 * background task to the server operation chosen for its type. When the server confirms a file,
 * the task deletes it. A failed upload, or an upload that creates new files, starts a one-minute
 * repeating alarm and enables the boot receiver; a scan that finds nothing left stops the alarm,
 * disables that receiver and stops SyncroService.
 */
package com.alsara.tm.handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alsara.tm.R;
import com.alsara.tm.activities.TMActivity;
import com.alsara.tm.receivers.BootReceiver;
import com.alsara.tm.services.SyncroService;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadHandler {
	/**
	 * Callbacks to the activity. Only access, list and incidence uploads are given a delegate by
	 * tryUploads.
	 */
	public interface AsyncResponse { //Interfaz para devolver los resultados
        void accessUploadedOk();
        void listUploadOk(String listNumber);
        void incidenceUploadOk(String incidenceNumber);
    }
	/**
	 * Process-wide singleton. The alarm flag and the PendingIntent live here, so stopAlarm can
	 * cancel what an earlier startAlarm scheduled.
	 */
	private static UploadHandler m_instance = null;
	private Context context;
	private TMActivity tmActivity;
	private boolean	m_alarmStarted;
	private AlarmManager m_alarmMgr;
	private PendingIntent m_pendingIntent;
	
	private UploadHandler(Context ctx) {
		context=ctx;
	}
	/**
	 * The context is taken only when the instance is first created, and later calls leave it
	 * unchanged. The activity is replaced on every call, so the last caller (possibly null)
	 * receives delegate callbacks and progress dialogs.
	 */
	public static UploadHandler getInstance(Context ctx, TMActivity tmA) {
		if (m_instance==null) {
			m_instance=new UploadHandler(ctx);
		}
		m_instance.tmActivity = tmA;
		return m_instance;
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	/**
	 * Does nothing while m_alarmStarted is set, so repeated failures schedule only one alarm. The
	 * flag is cleared only by stopAlarm.
	 */
	private void startAlarm() {
		if (!m_alarmStarted) {
			// 1000 * 60 = 60000 ms. It is used both as the first delay and as the repeat interval,
			// so AlarmHandler first fires about a minute after the call and then about every
			// minute.
			long millis = 1000 * 60; //One minute
			int REQUEST_ALARM = 0;
			// Creamos el intent para el receptor de la alarma
			Intent intent = new Intent(context.getApplicationContext(),
			AlarmHandler.class);
			m_pendingIntent = PendingIntent.getBroadcast(context, REQUEST_ALARM, intent, 0);
			// AlarmManager
			m_alarmMgr = (AlarmManager)(context.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
			// Iniciamos el alarmManager y lo repetimos a cada intervalo
			m_alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, millis, millis, m_pendingIntent);
			m_alarmStarted = true;
			// The boot receiver is enabled while uploads remain, so the alarm can be set up again
			// after a reboot.
			ComponentName receiver = new ComponentName(context, BootReceiver.class);
		    PackageManager pm = context.getPackageManager();
		    // Activate boot receiver to restart the alarm at reboot if the upload was not fully sent
		    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
		               PackageManager.DONT_KILL_APP);
		}
	}
	/**
	 * Can run before any alarm was started. The cancel is skipped when m_alarmMgr is still null,
	 * but the boot receiver is always disabled.
	 */
	private void stopAlarm() {
		if (m_alarmMgr != null) {
			m_alarmMgr.cancel(m_pendingIntent);
		}
		m_alarmStarted = false;
		ComponentName receiver = new ComponentName(context, BootReceiver.class);
	    PackageManager pm = context.getPackageManager();
	    // Disable boot receiver to not restart the alarm at reboot
	    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
	               PackageManager.DONT_KILL_APP);
	}
	/**
	 * With show true, uploads may display a progress dialog. An empty scan is the only path that
	 * stops the alarm and SyncroService from here.
	 */
	public void checkFilesToUpload(boolean show) {
		ArrayList<String> nomActivos = updatePendingUploads();
		Log.d("Prueba Servicio", "Pending uploads " + nomActivos.size());
		if(nomActivos.size() > 0) {
			tryUploads(nomActivos, show);
		} else {
			stopAlarm();
			context.stopService(new Intent(context, SyncroService.class));
		}
	}
	private ArrayList<String> updatePendingUploads() {
		return checkPendingUploads();
	}
	/**
	 * Lists file names that contain one of the upload prefixes anywhere in the name, not only at
	 * the start, and returns them in directory-listing order. Files named PENDING_* are left out
	 * here and reported by checkWaitingUploads.
	 */
	public ArrayList<String> checkPendingUploads() {
		File fileDir = context.getFilesDir();
		String[] files = fileDir.list();
		ArrayList<String> nomActivos = new ArrayList<String>();
		int i=0;
		while (i<files.length){
			String dato=files[i];
			if(dato.contains("JSON_CHECKLIST_") || dato.contains("JSON_IMAGE_") ||
					dato.contains("JSON_ACCESS_") || dato.contains("JSON_DELETE_ACCESS_") || dato.contains("JSON_LIST_") ||
					dato.contains("JSON_INCIDENCE_") || dato.contains("JSON_REFORM_") || dato.contains("JSON_CUSTOMIZING_") ||
					dato.contains("JSON_CUST_IMAGE_") || dato.contains("JSON_CLEANING_") || dato.contains("JSON_CLEAN_IMAGE_") ||
					dato.contains("JSON_INC_IMAGE_")) {
				nomActivos.add(dato);
			}
			i++;
		}
		return nomActivos;
	}
	/**
	 * Reads every checklist and image upload file and compares its "itemid" with itemId. A file
	 * that fails to parse is logged and skipped, not treated as a match. Returns false when no
	 * file matches, including when the directory is empty.
	 */
	public boolean hasChecklistPendingUploads(String itemId) {
		String[] files = context.getFilesDir().list();
		TMFileHandler fh = new TMFileHandler(context);
		int i=0;
		while (i<files.length){
			String fichero=files[i];
			if (fichero.contains("JSON_CHECKLIST_") || fichero.contains("JSON_IMAGE_")){
				String requestStoredString = fh.readTxtFile(fichero);
				try {
					JSONObject requestStoredJson = new JSONObject(requestStoredString);
					if(requestStoredJson.has("itemid")) {
						if(itemId.equals(requestStoredJson.getString("itemid"))) return true;
					}
				} catch (Exception e) {
					TMprint.writeErrorToFile(context, e);
				}
			}
			i++;
		}
		return false;
	}
	/**
	 * Removes both the upload files and the waiting PENDING_INCIDENCE / PENDING_INC_IMAGE files.
	 */
	public void deleteAllPendingUploads() {
		ArrayList<String> nomActivos = checkPendingUploads();
		int i=0;
		while(i<nomActivos.size()) {
			TMFileHandler fh = new TMFileHandler(context);
			fh.deleteFile(nomActivos.get(i));
			i++;
		}
		ArrayList<String> inaActivos = checkWaitingUploads();
		int j=0;
		while(j<inaActivos.size()) {
			TMFileHandler fh = new TMFileHandler(context);
			fh.deleteFile(inaActivos.get(j));
			j++;
		}
	}
	public ArrayList checkWaitingUploads() {
		File fileDir = context.getFilesDir();
		String[] files = fileDir.list();
		ArrayList<String> inaActivos = new ArrayList<String>();
		int i=0;
		while (i<files.length){
			String dato=files[i];
			if(dato.contains("PENDING_INCIDENCE") || dato.contains("PENDING_INC_IMAGE")) {  
				inaActivos.add(dato);
			}
			i++;
		}
		return inaActivos;
	}
	/**
	 * Starts one task per file, and the tasks run independently. Only the task for the final index
	 * gets lastItem true; for example, with ["JSON_LIST_a", "JSON_IMAGE_b"], only the image task
	 * stops SyncroService when it finishes. The second element of each params array names the
	 * server operation. Prefixes are checked in this order, and a name matching none is only
	 * logged.
	 */
	private void tryUploads(ArrayList<String> name, boolean show) { //Trigger the upload divisor
		for(int i=0;i<name.size();i++) {
			String nom=name.get(i);
			if(nom.contains("JSON_CHECKLIST_")) {
				UploadJsonFile jsonUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_CHECKLIST, show, (i==name.size()-1));
				jsonUploader.executeUpload(new String[]{nom, "tmputchecklist"});
			} else if(nom.contains("JSON_IMAGE_")){ 
				UploadJsonFile imageUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_IMAGE, show, (i==name.size()-1));
				imageUploader.executeUpload(new String[]{nom, "tmPutFile"});
			} else if(nom.contains("JSON_ACCESS_")){ 
				UploadJsonFile jsonAccessUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_ACCESS, show, (i==name.size()-1));
				jsonAccessUploader.delegate = tmActivity;
				jsonAccessUploader.executeUpload(new String[]{nom, "tmPutSACAccesoVivienda"});
			} else if(nom.contains("JSON_LIST_")){ 
				UploadJsonFile jsonListUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_LIST, show, (i==name.size()-1));
				jsonListUploader.delegate = tmActivity;
				jsonListUploader.executeUpload(new String[]{nom, "tmPutSACHRListasNumeroSinGrupo"});
			} else if(nom.contains("JSON_INCIDENCE_")){ 
				UploadJsonFile jsonIncidenceUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_INCIDENCE, show, (i==name.size()-1));
				jsonIncidenceUploader.delegate = tmActivity;
				jsonIncidenceUploader.executeUpload(new String[]{nom, "tmPutSACIncidenciaDetalle"});
			} else if(nom.contains("JSON_REFORM_")){
				UploadJsonFile jsonUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_REFORMS, show, (i==name.size()-1));
				jsonUploader.executeUpload(new String[]{nom, "tmPutReformas"});
			} else if(nom.contains("JSON_CUSTOMIZING_")){
				UploadJsonFile jsonUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_CUSTOMIZINGS, show, (i==name.size()-1));
				jsonUploader.executeUpload(new String[]{nom, "tmPutPersonalizacion"});
			} else if(nom.contains("JSON_CUST_IMAGE_")){
				UploadJsonFile imageUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_CUSTOMIZING_IMAGE, show, (i==name.size()-1));
				imageUploader.executeUpload(new String[]{nom, "tmputFileRP"});
			} else if(nom.contains("JSON_CLEANING_")){
				UploadJsonFile jsonUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_CLEANINGS, show, (i==name.size()-1));
				jsonUploader.executeUpload(new String[]{nom, "tmPutLimpiezas"});
			} else if(nom.contains("JSON_CLEAN_IMAGE_")) { 
				UploadJsonFile imageUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_CLEANING_IMAGE, show, (i==name.size()-1));
				imageUploader.executeUpload(new String[]{nom, "tmputFileRP"});
			} else if(nom.contains("JSON_INC_IMAGE_")) { 
				UploadJsonFile imageUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_INCIDENCE_IMAGE, show, (i==name.size()-1));
				imageUploader.executeUpload(new String[]{nom, "tmputFileRP"});
			} else if(nom.contains("JSON_DELETE_ACCESS_")){ 
				UploadJsonFile jsonAccessUploader = new UploadJsonFile(JsonHandler.JSON_TYPE_DELETE_ACCESS, show, (i==name.size()-1));
				jsonAccessUploader.executeUpload(new String[]{nom, "tmPutBorrarAccesos"});
			} else {
				TMprint.d(context, "TM", "Trying to upload an unknown json type");
			}
		}
	}
	
	/**
	 * A one-element list makes that file the last item, so SyncroService is stopped after its
	 * upload finishes.
	 */
	public void trySingleUpload(String nom, boolean show) {
		ArrayList<String> name=new ArrayList<>(); 
		name.add(nom);
		tryUploads(name, show);
	}
	
	/**
	 * Builds a non-cancelable "please wait" dialog. It is shown only when the stored context is a
	 * TMActivity that is neither finishing nor flagged finishedActivity. Returns null when show is
	 * false.
	 */
	private ProgressDialog showInProgress(boolean show, ProgressDialog pDialog, Context context) {
		ProgressDialog dialog = null;
		if (show) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(this.context.getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			if (this.context instanceof TMActivity && !((TMActivity)this.context).isFinishing() && !((TMActivity)this.context).finishedActivity) dialog.show();
		}
		return dialog;
	}
	/**
	 * Dismisses only when asked to, only if the dialog exists and is showing, and only under the
	 * same activity-state check used for showing it.
	 */
	private void dismissInProgress(boolean show, ProgressDialog pDialog) {
		if (show && pDialog != null && pDialog.isShowing()) {
	    	if (this.context instanceof TMActivity && !((TMActivity)this.context).isFinishing() && !((TMActivity)this.context).finishedActivity) pDialog.dismiss();
	    }		
	}
	
	/**
	 * Returns the server's response text. It returns null when there is no connection or when
	 * uploadToServer returns null, and onPostExecute counts null as a failure.
	 */
	private String uploadJson(String nom, String url, Context context) {
		ServiceHandler sh = new ServiceHandler(context);
		boolean connection = sh.internetConnection();
		if(connection){
			TMFileHandler fh = new TMFileHandler(context); //FileHandler class
			String jsonStr = fh.readTxtFile(nom);
			String response = sh.uploadToServer(jsonStr, url, nom, ServiceHandler.RETURN_TYPE_JSON);
			if(response != null) {
				return response;
			} 
		}
		return null;
	}
	
	//Task to perform the upload of JSON files to server
    private class UploadJsonFile extends TaskRunner<String, String>{
    	/**
    	 * Assigned only in onPreExecute. A null value there means no dialog was shown, so none is
    	 * dismissed.
    	 */
    	ProgressDialog pDialog;
    	TMActivity dialogActivity;
        public AsyncResponse delegate = null;
    	int jsonType;
    	long previousValue;
    	boolean showProgressDialog;
    	private boolean lastItem;
    	/*
    	 * jsonType:
    	 * 0 Checklist
    	 * 1 Picture
    	 * 2 Access
    	 * 3 List
    	 * 4 Incidence
    	 * 6 Reforms
    	 * 7 Service Request Customizing Product (Personalizacion producto)
    	 * 8 Service Request Customizing Image (Imagen Personalizacion producto)
    	 * 9 Incidence Cleaning (Limpiezas)
    	 *10 Cleaning Image (Imagen Limpieza)
    	 *11 Incidence Image (Imagen Incidencia)
    	 *13 Delete Access
    	 */
		public UploadJsonFile(int jType, boolean show, boolean lastItem) {
    		jsonType = jType;
    		showProgressDialog = show;
    		this.lastItem = lastItem;
    	}
		
		/**
		 * The dialog is shown through the activity only when showProgressDialog is set and an
		 * activity is known.
		 */
		@Override
        protected void onPreExecute() {
			if (showProgressDialog && tmActivity != null) {
				dialogActivity = tmActivity;
				dialogActivity.showProgressDialog(context.getResources().getString(R.string.please_wait));
			}
		}
		
		@Override
		protected String doInBackground(String[] params) { //0 filename 1 url
			// params[0] is the file name, read from local storage; params[1] is the server
			// operation passed to uploadToServer.
			return uploadJson(params[0], params[1], context);  
		}
		@Override
		protected void onPostExecute(String result){
			// The file that gets deleted is the one named in the response's "jsonFile", not
			// params[0], so the server must echo the file name back.
			super.onPostExecute(result);
			if (dialogActivity != null)
				dialogActivity.dismissProgressDialog();
			JSONObject json;
			boolean resultOk = false;
			int newFilesCreated = 0;
			if(result != null) {
				TMprint.d(context, "TM", result);
				try {
					json = new JSONObject(result);
					String response;
					TMFileHandler fh;
					switch (jsonType) {
						case JsonHandler.JSON_TYPE_IMAGE:
						case JsonHandler.JSON_TYPE_CUSTOMIZING_IMAGE:
						case JsonHandler.JSON_TYPE_CLEANING_IMAGE:
						case JsonHandler.JSON_TYPE_INCIDENCE_IMAGE:
							// Image uploads count as successful when the response carries
							// "axName".
							if(json.has("axName")) { 
								fh = new TMFileHandler(context);
								String nombreUp=json.getString("jsonFile");
								fh.deleteFile(nombreUp);
								updatePendingUploads();
								resultOk = true;									
							}
							break;
						case JsonHandler.JSON_TYPE_ACCESS:
							// Any "respuesta" other than "KO" is success. A missing "respuesta"
							// throws JSONException, which is logged and leaves resultOk false.
							response = json.getString("respuesta");
							if(!response.equalsIgnoreCase("KO")) {
								if (delegate != null) delegate.accessUploadedOk();
								fh = new TMFileHandler(context);
								String nombreUp=json.getString("jsonFile");
								fh.deleteFile(nombreUp);
								updatePendingUploads();
								resultOk = true;
							}
							break;
						case JsonHandler.JSON_TYPE_LIST:
							response = json.getString("respuesta");
							// For a non-KO response, "respuesta" holds the server's list number,
							// for example "123". With a delegate, the activity receives it.
							// Without one, the incidence files are rewritten to use that number,
							// and the count they return keeps the alarm running so the rewritten
							// files are uploaded later.
							if(!response.equalsIgnoreCase("KO")) {
								fh = new TMFileHandler(context);
								String nombreUp=json.getString("jsonFile");
								String serverListNumber=response;
								if (delegate != null) delegate.listUploadOk(response);
								else newFilesCreated += fh.rewriteIncidenceFiles(nombreUp, serverListNumber);
								fh.deleteFile(nombreUp);
								updatePendingUploads();
								resultOk = true;
							}
							break;
						case JsonHandler.JSON_TYPE_INCIDENCE:
							// Success requires "idIncidenciaDetalle". The device-side
							// recIdIncidenciaDetalle is used to rewrite related document files
							// before the delegate receives the server id.
							if(json.has("idIncidenciaDetalle")) { //expected response from the server 
								fh = new TMFileHandler(context);
								String nombreUp=json.getString("jsonFile");
								long deviceRecIdDetalle=json.getLong("recIdIncidenciaDetalle");
								newFilesCreated += fh.rewriteIncidenceDocumentFiles(nombreUp, deviceRecIdDetalle);
								long serverIdDetalle = json.getLong("idIncidenciaDetalle");
								if (delegate != null) delegate.incidenceUploadOk(String.valueOf(serverIdDetalle));
								fh.deleteFile(nombreUp);
								updatePendingUploads();
								resultOk = true;
							}
							break;
						//Checklist, Reforms, Customizing Product, Cleaning and Delete Access JSON return "OK" after upload
						case JsonHandler.JSON_TYPE_REFORMS:
						case JsonHandler.JSON_TYPE_CUSTOMIZINGS:
						case JsonHandler.JSON_TYPE_CLEANINGS:
						case JsonHandler.JSON_TYPE_CHECKLIST:
						case JsonHandler.JSON_TYPE_DELETE_ACCESS: //Delete Access
							response = json.getString("respuesta");
							// These types succeed only when "respuesta" is exactly "OK", ignoring
							// case, unlike access and list, which accept anything but "KO".
							if(response.equalsIgnoreCase("OK")) {
								fh = new TMFileHandler(context);
								String nombreUp=json.getString("jsonFile");
								fh.deleteFile(nombreUp);
								updatePendingUploads();
								resultOk = true;
							}
							break;
						default:
							break;
					}
				} catch (JSONException e) {
					TMprint.writeErrorToFile(context, e);
				}	
			}
			// The last task stops SyncroService whether its own upload succeeded or not. Tasks for
			// earlier files may still be running at that point.
			if (lastItem) {
				context.stopService(new Intent(context, SyncroService.class));
			}
			// A failure such as a null response, a parse error or a rejection leaves the file in
			// place for the next alarm. If the alarm is already running, startAlarm does nothing.
			if (!resultOk || newFilesCreated > 0) { 
				startAlarm(); //When the upload fails or new files were created, alarm set to try uploading again
				TMprint.d(context, "TM", "Start repeating alarm");
			}
		}
	}
}
