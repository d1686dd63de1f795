package com.alsara.tm.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alsara.tm.model.CheckListStatus;
import com.alsara.tm.model.Product;

import java.util.Date;

/**
 * This class manages the access to the shared preferences
 */
public class SharedPreferencesHandler {
	/**
	 * Every method reads and writes the default shared preferences of the application context, so
	 * all instances see the same values.
	 */
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public SharedPreferencesHandler(Context context) {
		this.context = context;
	}

	/**
	 * newInternalListNumber decrements by one the last internal list number stored in the Shared Preferences and stores it again,
	 * so every call returns a new, different (negative) identifier.
	 * 
	 * @return the new internal list number to be used
	 */
	public int newInternalListNumber() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// With nothing stored, the first call returns -1, then -2, -3 and so on. Decrementing
		// Integer.MIN_VALUE would wrap to Integer.MAX_VALUE.
		int lastListNumber = sp.getInt("lastListNumber", 0);
		lastListNumber--;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("lastListNumber", lastListNumber);
		// commit writes before returning, so the next call reads the decremented value rather than
		// the old one.
		editor.commit();
		return lastListNumber;
	}

	/**
	 * newInternalRecIdNumber decrements by one the last internal rec id stored in the Shared Preferences and stores it again,
	 * so every call returns a new, different (negative) identifier.
	 * 
	 * @return the new internal rec id to be used
	 */
	public int newInternalRecIdNumber() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// This uses the same scheme as newInternalListNumber but with its own key. List numbers
		// and rec ids are counted independently.
		int lastRecIdNumber = sp.getInt("lastRecIdNumber", 0);
		lastRecIdNumber--;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("lastRecIdNumber", lastRecIdNumber);
		editor.commit();
		return lastRecIdNumber;
	}

	/**
	 * getLastUpdateCheck gets the date of the last update check, stored in miliseconds
	 * @return Date the date of the last update check, 0 if it was never set
	 */
	public Date getLastUpdateCheck() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// A check that was never stored, or was removed, yields new Date(0), the epoch. It
		// compares as earlier than any check set later.
		Date lastUpdate = new Date(sp.getLong("lastUpdateCheck", 0));
		return lastUpdate;
	}

	/**
	 * setLastUpdateCheck sets the actual time (when this method is called) in miliseconds in a Preference
	 */
	public void setLastUpdateCheck() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		Date today = new Date();
		long todayInMs = today.getTime();
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("lastUpdateCheck", todayInMs);
		editor.commit();
	}

	/**
	 * removeLastUpdateCheck removes the preferences where we put the last update checked date
	 */
	public void removeLastUpdateCheck() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		// After removal, getLastUpdateCheck falls back to new Date(0) again.
		editor.remove("lastUpdateCheck");
		editor.commit();
	}

	/**
	 * setLastChosenProduct gets the new chosen product and stores it
	 * 
	 * @param product
	 */
	public void setLastChosenProduct(Product product) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("lastChosenProductZone", product.getProductZone());
		editor.putString("lastChosenProductPhase", product.getProductPhase());
		editor.putString("lastChosenProductType", product.getProductType());
		editor.putString("lastChosenProductBlock", product.getProductBlock());
		editor.putString("lastChosenProductName", product.getName());
		editor.commit();
	}

	/**
	 * getLastChosenProduct gets the last chosen product
	 * 
	 * @return a Product object created with the values stored in the preferences, or null if no product zone is stored
	 */
	public Product getLastChosenProduct() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String productZone = sp.getString("lastChosenProductZone", "");
		String productPhase = sp.getString("lastChosenProductPhase", "");
		String productType = sp.getString("lastChosenProductType", "");
		String productBlock = sp.getString("lastChosenProductBlock", "");
		String productName = sp.getString("lastChosenProductName", "");
		// Zone is the only presence marker. An empty stored zone counts as nothing stored,
		// whatever the other fields hold.
		if (productZone.equalsIgnoreCase(""))
			return null;
		else {
			// Only the name and the four zone fields survive the round trip. The other constructor
			// arguments are fixed at "", 0, 0, 0 and null.
			Product product = new Product("", 0, productName, 0, 0, null);
			product.setProductZone(productZone);
			product.setProductPhase(productPhase);
			product.setProductType(productType);
			product.setProductBlock(productBlock);
			return product;
		}
	}

	/**
	 * setLastChosenProductSync gets the product chosen for synchronization and stores it
	 * 
	 * @param product
	 */
	public void setLastChosenProductSync(Product product) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("lastSyncChosenProductZone", product.getProductZone());
		editor.putString("lastSyncChosenProductPhase", product.getProductPhase());
		editor.putString("lastSyncChosenProductType", product.getProductType());
		editor.putString("lastSyncChosenProductBlock", product.getProductBlock());
		editor.putString("lastSyncChosenProductName", product.getName());
		editor.commit();
	}

	/**
	 * getLastChosenProductSync gets the last product chosen for synchronization.
	 *  
	 * @return a Product object created with the values stored in the preferences, or null if no product zone is stored
	 */
	public Product getLastChosenProductSync() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String productZone = sp.getString("lastSyncChosenProductZone", "");
		String productPhase = sp.getString("lastSyncChosenProductPhase", "");
		String productType = sp.getString("lastSyncChosenProductType", "");
		String productBlock = sp.getString("lastSyncChosenProductBlock", "");
		String productName = sp.getString("lastSyncChosenProductName", "");
		if (productZone.equalsIgnoreCase(""))
			return null;
		else {
			Product product = new Product("", 0, productName, 0, 0, null);
			product.setProductZone(productZone);
			product.setProductPhase(productPhase);
			product.setProductType(productType);
			product.setProductBlock(productBlock);
			return product;
		}
	}

	/**
	 * isThisANewPath validates if the new path to be stored is the same as the las one stores in the preferences
	 * 
	 * @param path
	 * @return true or false if the file path is new or not
	 */
	public boolean isThisANewPath(String path) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Only the most recent path is remembered, and the match ignores case. An older path
		// therefore returns true again. A true result also stores the path, so the check itself
		// changes the preferences.
		String oldPath = sp.getString("lastJsonFileName", "");
		if (oldPath.equalsIgnoreCase(path))
			return false;
		else {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("lastJsonFileName", path);
			editor.commit();
			return true;
		}
	}

	/**
	 * @wtf why in this case we are differenciating between lastAnsweredChecklist and lastAnsweredChecklistSAC?
	 * @param status
	 */
	public void setLastAnsweredChecklistItem(CheckListStatus status) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		// These four keys are separate from the SAC and delivery sets, so each checklist kind
		// keeps its own last selection.
		editor.putString("lastAnsweredChecklistProductId", status.getProductId());
		editor.putLong("lastAnsweredChecklistId", status.getId());
		editor.putBoolean("lastAnsweredChecklistPerRoom", status.isShowPerRooms());
		editor.putString("lastAnsweredChecklistSpinnerText", status.getSpinnerItemText());
		editor.commit();
	}

	/**
	 * @wtf why in this case we are differenciating between lastAnsweredChecklist and lastAnsweredChecklistSAC?
	 * @return
	 */
	public CheckListStatus getLastAnsweredChecklistItem() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String productId = sp.getString("lastAnsweredChecklistProductId", "");
		long id = sp.getLong("lastAnsweredChecklistId", 0);
		// This never returns null. With nothing stored, it gives productId "", id 0, perRoom true
		// and spinner text "".
		boolean perRoom = sp.getBoolean("lastAnsweredChecklistPerRoom", true);
		String spinnerText = sp.getString("lastAnsweredChecklistSpinnerText", "");
		CheckListStatus status = new CheckListStatus(productId, id, perRoom, spinnerText);
		return status;
	}

	/**
	 * setLastAnsweredChecklistSACItem stores the last SAC checklist chosen to be completed: its product, its id,
	 * whether it is shown per rooms and the spinner text.
	 * 
	 * @wtf why in this case we are differenciating between lastAnsweredChecklist and lastAnsweredChecklistSAC?
	 * @param status
	 */
	public void setLastAnsweredChecklistSACItem(CheckListStatus status) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("lastAnsweredChecklistSACProductId", status.getProductId());
		editor.putLong("lastAnsweredChecklistSACId", status.getId());
		editor.putBoolean("lastAnsweredChecklistSACPerRoom", status.isShowPerRooms());
		editor.putString("lastAnsweredChecklistSACSpinnerText", status.getSpinnerItemText());
		editor.commit();
	}

	/**
	 * @wtf why in this case we are differenciating between lastAnsweredChecklist and lastAnsweredChecklistSAC?
	 * @return
	 */
	public CheckListStatus getLastAnsweredChecklistSACItem() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String productId = sp.getString("lastAnsweredChecklistSACProductId", "");
		long id = sp.getLong("lastAnsweredChecklistSACId", 0);
		// The same defaults apply as in getLastAnsweredChecklistItem: "", 0, true and "" when
		// nothing is stored.
		boolean perRoom = sp.getBoolean("lastAnsweredChecklistSACPerRoom", true);
		String spinnerText = sp.getString("lastAnsweredChecklistSACSpinnerText", "");
		CheckListStatus status = new CheckListStatus(productId, id, perRoom, spinnerText);
		return status;
	}

	public void setLastAnsweredChecklistDeliveryItem(CheckListStatus status) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("lastAnsweredChecklistDeliveryProductId", status.getProductId());
		editor.putLong("lastAnsweredChecklistDeliveryId", status.getId());
		editor.putBoolean("lastAnsweredChecklistDeliveryPerRoom", status.isShowPerRooms());
		editor.putString("lastAnsweredChecklistDeliverySpinnerText", status.getSpinnerItemText());
		editor.commit();
	}

	public CheckListStatus getLastAnsweredChecklistDeliveryItem() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String productId = sp.getString("lastAnsweredChecklistDeliveryProductId", "");
		long id = sp.getLong("lastAnsweredChecklistDeliveryId", 0);
		// This also defaults to perRoom true when nothing has been stored.
		boolean perRoom = sp.getBoolean("lastAnsweredChecklistDeliveryPerRoom", true);
		String spinnerText = sp.getString("lastAnsweredChecklistDeliverySpinnerText", "");
		CheckListStatus status = new CheckListStatus(productId, id, perRoom, spinnerText);
		return status;
	}
	
	public void setLastAnsweredCustomizingsId(long id) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("lastAnsweredCustomizingsId", id);
		editor.commit();
	}

	public long getLastAnsweredCustomizingsId() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Returns 0 when no id has been stored.
		long id = sp.getLong("lastAnsweredCustomizingsId", 0);
		return id;
	}

	public void setLastAnsweredReceptionId(long id) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("lastAnsweredReceptionId", id);
		editor.commit();
	}

	public long getLastAnsweredReceptionId() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Returns 0 when no id has been stored.
		long id = sp.getLong("lastAnsweredReceptionId", 0);
		return id;
	}

	public void setLastAnsweredIncidenceDetailId(String incidenceId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("lastAnsweredIncidenceDetailId", incidenceId);
		editor.commit();
	}

	public String getLastAnsweredIncidenceDetailId() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Returns "" when no id has been stored.
		String id = sp.getString("lastAnsweredIncidenceDetailId", "");
		return id;
	}
}
