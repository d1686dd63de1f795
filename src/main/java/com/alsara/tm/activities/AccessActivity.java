/*
 * Shows the accesses recorded for one product and lets the user add, edit or delete them. onCreate
 * reads the product name and id from the intent and starts DownloadAccess, which downloads the
 * access JSON when there is a connection and no checklist upload is pending for the product, and
 * otherwise reads the copy saved locally under the same URL. The parsed list is kept in
 * accessList, sorted by start date and filtered into filteredAccessList, which backs the adapter;
 * list and dialog positions always index that filtered list. Changes are applied to accessList in
 * memory, written back to the local JSON copy, and written as JSON files that UploadHandler then
 * sends; accessUploadedOk reloads everything from the start.
 */
package com.alsara.tm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.adapters.AccessAdapter;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.Access;
import com.alsara.tm.utils.DateUtils;
import com.alsara.tm.utils.InterfaceUtils;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Of the three upload callbacks overridden from TMActivity, only accessUploadedOk acts; it reloads
 * the list.
 */
public class AccessActivity extends TMActivity{
	
	// REQUEST CODE
	private static int REQUEST_NEW_ACCESS=1;
	
	private TextView productName;
	private TextView offLineMessage;
	private ListView accessListView;
	private Button buttonShowAll;
	private Button buttonShowOnly;
	private Button buttonAddAccess;
	/**
	 * Set to true when the shown result carried a local data age, meaning it came from the saved
	 * copy rather than a fresh download.
	 */
	private boolean offLine=false;
	private AccessAdapter accessAdapter;
	/**
	 * False keeps only the accesses that pass the date test in showAccess; true lists every
	 * access.
	 */
	private boolean showAll=false;
	private ArrayList<Access> accessList;
	/**
	 * Cleared and refilled in place by showAccess, so the adapter built from it keeps the same
	 * list reference and only needs notifyDataSetChanged.
	 */
	private ArrayList<Access> filteredAccessList;
	/**
	 * Comes from the "numericProductId" extra, 0 when the extra is missing.
	 */
	private long numericProductId;
	/**
	 * Last JSON read or written for this product, with any date stamp removed; new accesses are
	 * appended to this text when the local copy is rewritten.
	 */
	private String accessJsonStr;
	/**
	 * Written by the background step of DownloadAccess and read by showLocalDataMessage to pick
	 * between the sending text and the off-line text.
	 */
	private boolean isUploading = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_access);
		
		productName=(TextView) findViewById(R.id.product);
		offLineMessage=(TextView) findViewById(R.id.off_line);
		accessListView=(ListView) findViewById(R.id.access_list);
		buttonShowAll=(Button) findViewById(R.id.button_show_all);
		buttonShowOnly=(Button) findViewById(R.id.button_show_only);
		buttonAddAccess=(Button) findViewById(R.id.button_add_access);

		// Set the button icon for make a new access text comment
		InterfaceUtils iu = new InterfaceUtils();
		iu.addImageToButton(buttonAddAccess, ContextCompat.getDrawable(this, R.drawable.icon_add_text_comment), InterfaceUtils.IMAGE_LEFT);

		getProductName();
		getProductId();
		
		filteredAccessList=new ArrayList<Access>();
		// Null here makes the first showAccess call create the adapter and attach it to the list
		// view.
		accessAdapter=null;
		
		getAccess();
		
		buttonShowAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeShowAll(true);
			}
		});
		
		buttonShowOnly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeShowAll(false);
			}
		});
		
		buttonAddAccess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToAddAccess();
			}
		});
		
		accessListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				actionsDialogForAccess(position);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void listUploadOk(String result) {
	}
	
	@Override
	public void incidenceUploadOk(String result) {
	}

	@Override
	public void accessUploadedOk() {
		getAccess();
	}

	/**
	 * Acts only when the choice changes, so tapping the already selected button does not refilter;
	 * the red background marks the active button.
	 */
	private void changeShowAll(boolean all){
		if(showAll!=all){
			showAll=all;
			buttonShowAll.setBackgroundResource(all ? R.drawable.red_button_selector: R.drawable.grey_button_selector);		
			buttonShowOnly.setBackgroundResource(showAll? R.drawable.grey_button_selector : R.drawable.red_button_selector);
			showAccess();
		}
	}
	
	private void getProductName() {
		productName.setText(getIntent().getStringExtra("productName"));
	}

	private void getProductId() {
		numericProductId=getIntent().getLongExtra("numericProductId", 0);
	}
	
	/**
	 * The id is read again from the intent; when it is missing or 0 no download task starts.
	 * accessJsonStr is cleared so no older text is appended to before the new result arrives.
	 */
	private void getAccess() {

		this.accessJsonStr=null;
		long longProductId=getIntent().getLongExtra("numericProductId", 0);

		if (longProductId!=0){		
			String theProductId = String.valueOf(longProductId);
			String url=createUrl(theProductId);
			// Starts access downloading process
			new DownloadAccess().executeUI(url);		
		}

	}
	
	private String getUserName() {
		LoginHandler lh=new LoginHandler(this);
		return lh.getUserName();
	}

	private String getUserPassword() {
		LoginHandler lh=new LoginHandler(this);
		return lh.getUserPassword();
	}
	
	/**
	 * The same relative path is the key for saving and loading the local JSON copy, so the rewrite
	 * methods must build it the same way to overwrite the downloaded copy.
	 */
	private String createUrl(String productId) {
		return "tmSACAccesoVivienda?itemid=" + productId;
	}
	
	/**
	 * onPreExecute shows a progress dialog, doInBackground returns the downloaded text or null,
	 * and onPostExecute falls back to the saved copy, parses it and refreshes the list.
	 */
	private class DownloadAccess extends TaskRunner<String, String> {
		private String urlString;
		private ServiceHandler sh;
		private UploadHandler uploadHandler;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Show the progress dialog without cancel
			showProgressDialog(getResources().getString(R.string.please_wait));			

			uploadHandler = UploadHandler.getInstance(AccessActivity.this, null);
		}
		
		@Override
		protected String doInBackground(String ...params) {
			
			sh =new ServiceHandler(AccessActivity.this); 
			boolean connection=sh.internetConnection();

			urlString=params[0];
			
			String jsonStr = null;
			
			// When checklist uploads for this product are still pending, the download is skipped
			// and the saved copy is used instead; the off-line message then shows the sending
			// text.
			isUploading = uploadHandler.hasChecklistPendingUploads(Long.toString(numericProductId));
			if(connection && !isUploading) jsonStr=sh.downloadUrl(urlString); 
			

			return jsonStr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A fresh download replaces the saved copy; with no download, the last saved copy is
			// loaded, and the result stays null when none exists.
			if(result!=null) sh.saveJson(AccessActivity.this, urlString, result, "");
			else result=sh.loadJson(AccessActivity.this, urlString, "");
		
			// Close the progress dialog
			dismissProgressDialog();
				
			sh=new ServiceHandler(AccessActivity.this);
			if(result!=null){
				// A non-null age means the text carries a date stamp; the stamp is removed before
				// the text is parsed and before it is kept in accessJsonStr.
				String localDataAge = sh.localDataAge(result);
				if(localDataAge!=null){
					showLocalDataMessage(localDataAge);
					result = sh.removeDate(result);
					offLine=true;
				}else{
					hideLocalDataMessage();
					offLine=false;
				}
			}else showErrorReadingData();
			
			
			accessJsonStr=result;
			JsonHandler jh=new JsonHandler(AccessActivity.this);
			
			accessList=jh.extractAccessJson(result);
			
			// A null parse result becomes an empty list, so sorting and filtering still run and
			// the screen shows an empty list.
			if(accessList==null) accessList=new ArrayList<Access>();
			
			sortAccesses();
			showAccess();					
		}
	}
	
	/**
	 * Sorts in descending start-date order: an access starting on day 10 is placed above one
	 * starting on day 2.
	 */
	private void sortAccesses() {
		Collections.sort(accessList, new Comparator<Access>() {

			@Override
			public int compare(Access a1, Access a2) {
				// Order with last accesses at the top of the list
				return a2.getStartDate().compareTo(a1.getStartDate());
			}
		});
	}
	
	/**
	 * Rebuilds the visible list from accessList. An access passes the date test when
	 * compareDatesInDays(today, start) is 0 or more and either compareDatesInDays(today, end) is 0
	 * or less or DateUtils.isNullDate reports the end date as null; with showAll every access is
	 * added regardless.
	 */
	private void showAccess() {
		
		filteredAccessList.clear();
		Date today=new Date();
		
		for (int i = 0; i < accessList.size(); i++) {
			Access access = accessList.get(i);
			boolean add=false;
			if(DateUtils.compareDatesInDays(today,access.getStartDate())>=0 && (DateUtils.compareDatesInDays(today,access.getEndDate())<=0 || DateUtils.isNullDate(access.getEndDate()))) add=true;
			if(showAll || add) filteredAccessList.add(access);
		}
		
		if (accessAdapter==null) {
			accessAdapter=new AccessAdapter(this, filteredAccessList);		
			accessListView.setAdapter(accessAdapter);
		} else {
			accessAdapter.notifyDataSetChanged();
		}
	}
	
	// Returns true if the access can be edited/deleted
	// False if it does not have permissions
	private boolean canEditOrDeleteAccess(int position, boolean delete){
		
		// Check who had created the access: Operador desde
		Access access = filteredAccessList.get(position);
		String operadorDesde=access.getOperadorDesde();
		
		LoginHandler lh=new LoginHandler(this);
		String userIdAxapta = lh.getUserIdAxapta();
		boolean isSAC=lh.getUserRole().equalsIgnoreCase("SAC");

		boolean isSACSupervisor=false;
		if(lh.getSACSupervisor()!=0) isSACSupervisor=true;
		
		if(isSAC || isSACSupervisor || operadorDesde.equalsIgnoreCase("") || operadorDesde.equalsIgnoreCase(userIdAxapta)) return true;
		else{
		 
			String action;
			if(delete) action ="eliminar"; else action="modificar";
			String txt = "No dispone de permisos para " + action + " el acceso"; 
			Toast.makeText(AccessActivity.this, txt, Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	/**
	 * The position is captured for the button handlers; both Borrar and Editar check permissions
	 * only when pressed, not before the dialog opens.
	 */
	private void actionsDialogForAccess(final int position) {
		
		Access access =filteredAccessList.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(createDateText(access.getStartDate(), access.getEndDate()));
		
		String txt = "Tipo de acceso: " + access.getAccessType();
		builder.setMessage(txt);

		builder.setNegativeButton("Borrar", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				deleteAccess(position);
			}
		});
		
		builder.setPositiveButton("Editar", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				editAccess(position);
			}
		});
		
		builder.setNeutralButton("Cancelar", null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Both dates use the dd/MM/yyyy pattern, so the title reads "Desde" with the day, month and
	 * year of start, then "hasta" with those of end.
	 */
	private String createDateText(Date start, Date end) {
		
		String txtStart = new SimpleDateFormat("dd/MM/yyyy").format(start);
		String txtEnd = new SimpleDateFormat("dd/MM/yyyy").format(end);
		return String.format("Desde %s hasta %s", txtStart, txtEnd);
	}

	/**
	 * Deletion needs both the permission check and a second confirmation dialog before
	 * doDeleteAccess runs.
	 */
	private void deleteAccess(int position) {

		if(canEditOrDeleteAccess(position, true)){
			TMprint.d(AccessActivity.this, "TM", "Deleting access: " + position);
			showDeleteConfirmationDialog(position);
		}
	}
	
	private void showDeleteConfirmationDialog(final int position) {
		
		Access access = filteredAccessList.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("¿Realmente desea borrar el acceso " + access.getRecId() +"?");
		builder.setMessage(access.getAccessDetails());
		
		builder.setPositiveButton("BORRAR", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				doDeleteAccess(position);
			}
		});

		builder.setNegativeButton("CANCELAR", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The deletion order is queued first. The access is then looked up in accessList by recId,
	 * because the position only indexes the filtered list. The local JSON is rebuilt from
	 * accessList even when no match was found.
	 */
	private void doDeleteAccess(int position) {
		
		// Send the deletion order
		Access accessToDelete = filteredAccessList.get(position);
		uploadAccessDeletionOrder(accessToDelete);
		
		// Look for access to delete
		int accessIndex=-1;
		for (int i = 0; i < accessList.size(); i++) {
			Access access = accessList.get(i);
			if(access.getRecId()==accessToDelete.getRecId()){
				accessIndex=i;
				break;
			}	
		}
		
		if(accessIndex!=-1){
			// Delete the access and show access again
			accessList.remove(accessIndex);
			sortAccesses();
			showAccess();
		}
		// Delete from the local json
		rewriteLocalAccessJsonReplacingAccess();
	}
	
	private void editAccess(int position) {
		
		if(canEditOrDeleteAccess(position, false)){
			TMprint.d(AccessActivity.this, "TM", "Editing access: " + position);
			Access access =filteredAccessList.get(position);
			goToEditAccess(access);
		}
	}
	
	/**
	 * The edit flag is false and no access is passed, so the form opens empty; its result arrives
	 * in onActivityResult under REQUEST_NEW_ACCESS.
	 */
	private void goToAddAccess() {
		
		Intent newIntent = new Intent(this, NewAccessActivity.class);
		
		// Product name
		String productName=getIntent().getStringExtra("productName");
		newIntent.putExtra("productName", productName);
		// Not edit
		newIntent.putExtra("edit", false);
		startActivityForResult(newIntent, REQUEST_NEW_ACCESS);		
	}
	
	private void goToEditAccess(Access access) {
		
		Intent newIntent = new Intent(this, NewAccessActivity.class);
		
		// Product name
		String productName=getIntent().getStringExtra("productName");
		newIntent.putExtra("productName", productName);
		// Edit
		newIntent.putExtra("edit", true);
		// Edited access
		newIntent.putExtra("access", access);
		
		startActivityForResult(newIntent, REQUEST_NEW_ACCESS);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		if(requestCode==REQUEST_NEW_ACCESS){
			
			if(resultCode==RESULT_OK){

				// Get new access data
				Access newAccess=(Access) data.getSerializableExtra("newAccess");

				if(newAccess.getRecId()!=0){
					
					// Editing a previous access, get the access id
					// Look for access to delete before adding the new one
					int accessToReplace=-1;
					for (int i = 0; i < accessList.size(); i++) {
						Access access = accessList.get(i);
						if(access.getRecId()==newAccess.getRecId()){
							accessToReplace=i;
							break;
						}	
					}
					
					if(accessToReplace!=-1){
						// Access found, replace it by the new one
						accessList.remove(accessToReplace);
						// Add the new access (replacing it)
						accessList.add(newAccess);
						sortAccesses();
						showAccess();
						saveAccess(newAccess, true);
					}
					
				}else{
					
					// New access, add directly to the list
					// Add new access to the list and show it again
					accessList.add(newAccess);
					sortAccesses();
					showAccess();
					saveAccess(newAccess, false);
				}
			}		
		}
	}
	
	/**
	 * After an edit, the whole local JSON is rebuilt from accessList. For a new access, the access
	 * is appended to the last JSON text. Either way, an upload file is then queued.
	 */
	private void saveAccess(Access access, boolean editingPreviousAccess) {
		
		// Update the json file with the new access
		if(editingPreviousAccess) rewriteLocalAccessJsonReplacingAccess();
		else rewriteLocalAccessJsonAddingAccess(access);
			
		// Update access in the repository
		uploadAccess(access);
	}
	
	private void rewriteLocalAccessJsonAddingAccess(Access access) {
			
		// Rewrite the json file of the local data
		String theProductId=String.valueOf(this.numericProductId);
		String url = createUrl(theProductId);
		JsonHandler jh = new JsonHandler(this);
		// The result becomes the new accessJsonStr, so a second access added in the same session
		// is appended to the text that already holds the first.
		String newJsonStr = jh.addAccessToJson(this.accessJsonStr, access, this.numericProductId,  getUserName(), getUserPassword());
		new ServiceHandler(this).saveJson(this, url, newJsonStr, "");
		this.accessJsonStr=newJsonStr;
	}
	
	private void rewriteLocalAccessJsonReplacingAccess() {
		
		// Rewrite the json file of the local data
		String theProductId=String.valueOf(this.numericProductId);
		String url = createUrl(theProductId);
		JsonHandler jh = new JsonHandler(this);
		// Built from the in-memory accessList, so it already reflects the latest replacement or
		// removal.
		String newJsonStr = jh.createAllAccessesJson(accessList, this.numericProductId,  getUserName(), getUserPassword());
		new ServiceHandler(this).saveJson(this, url, newJsonStr, "");
		this.accessJsonStr=newJsonStr;
	}
	
	/**
	 * JsonHandler writes an upload file for the access, and UploadHandler is then asked to send
	 * pending files. This activity is passed as the second argument here, while the deletion path
	 * passes null.
	 */
	private void uploadAccess(Access access) {
		
		// Create the json file to upload the access
		JsonHandler jh=new JsonHandler(this);
		jh.createJsonToUploadAccess(access, this.numericProductId, getUserName(), getUserPassword());
		
		// Start uploading the pending files
		UploadHandler uh=UploadHandler.getInstance(this, this);
		uh.setContext(this);
		uh.checkFilesToUpload(true);
	}
	
	private void uploadAccessDeletionOrder(Access access) {
		
		// Create the json file with the deletion order
		JsonHandler jh=new JsonHandler(this);
		jh.createJsonToDeleteAccess(access, getUserName(), getUserPassword());
		
		// Start uploading the pending files
		UploadHandler uh=UploadHandler.getInstance(this, null);
		uh.setContext(this);
		uh.checkFilesToUpload(true);
	}
	
	/**
	 * The time text comes from ServiceHandler.localDataAge and is appended as it stands.
	 */
	private void showLocalDataMessage(String time) {
		String message;
		// Check if uploading is in process or just we are in off-line mode
		if (isUploading)
			message = "Enviando, trabajando con datos almacenados hace " + time;
		else
			message = "OFF-LINE, trabajando con datos almacenados hace " + time;
		offLineMessage.setText(message);
		offLineMessage.setVisibility(View.VISIBLE);		
	}
	
	private void showErrorReadingData() {
		offLineMessage.setText(R.string.error_reading_data);
		offLineMessage.setVisibility(View.VISIBLE);		
	}
	
	private void hideLocalDataMessage() {
		// INVISIBLE keeps the message's space in the layout, unlike GONE.
		offLineMessage.setVisibility(View.INVISIBLE);		
	}
}
