/*
 * Shows one product's done actions and its pending-action buttons, opens the matching screen when
 * a button is pressed, and reports how many uploads are pending. The product, its type label, the
 * products in its block and an optional local data age come from intent extras. When a checklist,
 * customizing, cleanings or reception screen returns RESULT_OK, UploadHandler is told to send
 * pending files. From onResume until onPause, a Handler runnable polls the pending-upload count
 * once a second while it stays above zero. It writes into offLineMessage, the same view used for
 * the local-data notice.
 */
package com.alsara.tm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alsara.tm.R;
import com.alsara.tm.adapters.DoneActionsAdapter;
import com.alsara.tm.adapters.PendingActionsAdapter;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.Product;
import com.alsara.tm.utils.TMprint;

import java.util.ArrayList;

public class ActionsActivity extends BaseActivity {

	// REQUEST CODES
	private static int REQUEST_CHECKLIST = 1;
	private static int REQUEST_INCIDENCES = 2;
	private static int REQUEST_CUSTOMIZING = 3;
	private static int REQUEST_CLEANINGS = 4;
	private static int REQUEST_RECEPTION = 5;

	private TextView productType;
	private TextView chosenProduct;
	private TextView offLineMessage;
	private ListView doneActionsListView;
	private ListView pendingActionsListView;
	private DoneActionsAdapter doneActionsAdapter;
	private PendingActionsAdapter pendingActionsAdapter;
	private Product product;
	private ArrayList<Product> productsInBlock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_actions);
		
		productType = (TextView) findViewById(R.id.productType);
		chosenProduct = (TextView) findViewById(R.id.productName);
		offLineMessage = (TextView) findViewById(R.id.off_line);
		doneActionsListView = (ListView) findViewById(R.id.done_actions_list);
		pendingActionsListView = (ListView) findViewById(R.id.pending_actions_list);

		getProductsInBlock();
		showProduct();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The singleton gets this activity as its context before polling starts. A delay of 0 runs
		// the first poll at once.
		UploadHandler uh = UploadHandler.getInstance(this, null);
		uh.setContext(this);
		timerHandler.postDelayed(timerRunnable, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The poll stops while the screen is not shown; onResume starts it again.
		timerHandler.removeCallbacks(timerRunnable);
	}

	private void getProductsInBlock() {
		// Unchecked cast of a serialized extra; it is null when the extra is missing and is only
		// passed on to the reception screen.
		productsInBlock = (ArrayList<Product>) getIntent().getSerializableExtra("productsInBlock");
	}

private void showProduct() {
		
		Intent intent = getIntent();
		
		String type = intent.getStringExtra("type");
		productType.setText(type);

		// The product extra is required here, since its name is read straight away.
		product = (Product) intent.getSerializableExtra("product");
		chosenProduct.setText(product.getName());
		
		showDoneActions();
		showActionButtons();

		// The extra is present only when the product data came from the local cache. The upload
		// poll started in onResume reuses this view for the pending count, and shows this notice
		// again when nothing is pending.
		if(intent.hasExtra("localDataAge")){
			String localDataAge = intent.getStringExtra("localDataAge");
			showLocalDataMessage(localDataAge);
		}else hideLocalDataMessage();
	}

	private void showDoneActions() {
		doneActionsAdapter = new DoneActionsAdapter(this, product.getDoneActions());
		doneActionsListView.setAdapter(doneActionsAdapter);
	}

	private void showActionButtons() {
		// adapter for buttons on pendingActionsListView
		pendingActionsAdapter = new PendingActionsAdapter(this, product.getPendingActions());
		pendingActionsListView.setAdapter(pendingActionsAdapter);
	}

	private void showLocalDataMessage(String time) {
		String message = "OFF-LINE, trabajando con datos almacenados hace " + time;
		offLineMessage.setText(message);
		offLineMessage.setVisibility(View.VISIBLE);		
	}
	
	private void hideLocalDataMessage() {
		offLineMessage.setVisibility(View.GONE);		
	}
	
	/**
	 * Click handler that receives the pressed button. The action is chosen by comparing the button
	 * label case-insensitively with fixed texts, so labels must match these strings; any other
	 * label does nothing. The equipment and supplies audit opens the checklist with type
	 * "ENTREGA".
	 */
	public void doAction(View v) {
		
		Button pressedButton = (Button) v;
		String action = pressedButton.getText().toString();
		
		TMprint.d(ActionsActivity.this, "TM", action);
		
		if (action.equalsIgnoreCase("CHECKLIST OBRA")) {
			toChecklist("OBRA");
		} 
		else if (action.equalsIgnoreCase("CHECKLIST SAC")) {
			toChecklist("SAC");
		}
		else if (action.equalsIgnoreCase("INCIDENCIAS")) {	
			toIncidences();
		} 
		else if (action.equalsIgnoreCase("PERSONALIZACIONES Y REFORMAS")) {		
			toCustomizing();
		} 
		else if (action.equalsIgnoreCase("LIMPIEZAS")) {		
				toCleanings();
		} 
		else if (action.equalsIgnoreCase("AUDITORÍA DE EQUIPAMIENTOS Y SUMINISTROS")) {	
				toChecklist("ENTREGA");
		}
		else if (action.equalsIgnoreCase("Auditoría checklist SAC - recepción")) {
			toReception();
		}
	}

	private void toChecklist(String checkListType) {

		Intent newIntent = new Intent(this, ChecklistActivity.class);
		
		newIntent.putExtra("productName", product.getName());
		newIntent.putExtra("productId", product.getId());
		// The numeric id sent to the child screens comes from getOrcId.
		newIntent.putExtra("numericProductId", product.getOrcId());
		newIntent.putExtra("checklistType", checkListType);

		startActivityForResult(newIntent, REQUEST_CHECKLIST);	
	}
	
	private void toIncidences() {

		Intent newIntent = new Intent(this, IncidencesActivity.class);

		newIntent.putExtra("productName", product.getName());
		newIntent.putExtra("productId", product.getId());
		newIntent.putExtra("numericProductId", product.getOrcId());
		newIntent.putExtra("product", product);

		startActivityForResult(newIntent, REQUEST_INCIDENCES);	
	}
	
	private void toCustomizing() {

		Intent newIntent = new Intent(this, CustomizingActivity.class);

		newIntent.putExtra("productName", product.getName());
		newIntent.putExtra("productId", product.getId());
		newIntent.putExtra("numericProductId", product.getOrcId());
		newIntent.putExtra("product", product);

		startActivityForResult(newIntent, REQUEST_CUSTOMIZING);
	}
	
	
	private void toCleanings() {
		
		Intent newIntent = new Intent(this, CleaningActivity.class);
		
		newIntent.putExtra("productName", product.getName());
		newIntent.putExtra("productId", product.getId());
		newIntent.putExtra("numericProductId", product.getOrcId());
		
		startActivityForResult(newIntent, REQUEST_CLEANINGS);
	}
	
	
	private void toReception() {
		
		Intent newIntent = new Intent(this, ReceptionActivity.class);

		newIntent.putExtra("product", product);
		newIntent.putExtra("productName", product.getName());
		newIntent.putExtra("productId", product.getId());
		newIntent.putExtra("numericProductId", product.getOrcId());
		// Only the reception screen receives the list of products in the block.
		newIntent.putExtra("productsInBlock", productsInBlock);

		startActivityForResult(newIntent, REQUEST_RECEPTION);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode==REQUEST_CHECKLIST){
			if (resultCode == RESULT_OK) {
				startUploads();
			}		
		}else if(requestCode==REQUEST_CUSTOMIZING){
			if (resultCode == RESULT_OK) {
				startUploads();
			}			
		}else if(requestCode==REQUEST_CLEANINGS){
			if (resultCode == RESULT_OK) {
				startUploads();
			}
		}else if(requestCode==REQUEST_RECEPTION){
			if (resultCode == RESULT_OK) {
				startUploads();
			}
		}
	}
	
	private void startUploads() {
		
		UploadHandler uh = UploadHandler.getInstance(this, null);
		uh.setContext(this);
		uh.checkFilesToUpload(true);
	}
	
	/**
	 * A Handler made without a looper argument posts to the thread that creates the activity, so
	 * the runnable can update views.
	 */
	Handler timerHandler = new Handler();
	/**
	 * Reschedules itself after 1000 ms while uploads remain. For example, 3 pending gives another
	 * check one second later, and 0 pending removes any queued run and stops.
	 */
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			ArrayList<String> pendingUploadsList = updatePendingUploads();
			int pendingUploads = pendingUploadsList.size();
			
			// Polling stops once the count reaches zero, or on pause, and restarts on the next
			// onResume.
			if(pendingUploads>0){
				timerHandler.postDelayed(this, 1000);
			}else{
				timerHandler.removeCallbacks(timerRunnable);
			}
		}
	};
	
	/**
	 * The view shows, in order of precedence: the pending count when above zero, then the
	 * local-data notice when the extra exists, and otherwise nothing.
	 */
	private ArrayList<String> updatePendingUploads() {

		UploadHandler uh = UploadHandler.getInstance(this, null);
		uh.setContext(this);
		ArrayList<String> pendingUploads = uh.checkPendingUploads();
		int number = pendingUploads.size();
		
		if (number > 0) {
			offLineMessage.setText(createUploadText(number));
			offLineMessage.setVisibility(View.VISIBLE);
		} else if (getIntent().hasExtra("localDataAge")) {
			showLocalDataMessage(getIntent().getStringExtra("localDataAge"));
		} else {
			offLineMessage.setVisibility(View.GONE);
		}
		return pendingUploads;
	}
	
	/**
	 * Builds the count followed by a space and a string resource: 1 uses one_pending_upload, and 3
	 * gives "3 " plus multiple_pending_uploads. Zero or less returns an empty string.
	 */
	private String createUploadText(int number) {

		if (number <= 0) return "";
		String text;

		if (number==1) text = getResources().getString(R.string.one_pending_upload);
		else text = getResources().getString(R.string.multiple_pending_uploads);

		String fullText = number + " " + text;
		return fullText;
	}
}
