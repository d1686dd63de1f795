/*
 * Converts between JSON text and the app's model objects (zones, products, checklist items,
 * incidences, accesses, lists, customizings, reforms, cleanings and receptions), and builds the
 * outgoing JSON payloads. Reader methods parse a string with org.json and return model lists or
 * objects, and most of them return null when parsing fails. Writer methods serialize models back,
 * either into strings kept locally that the matching reader can parse again, or into upload
 * objects handed to TMFileHandler.saveJson together with one of the JSON_TYPE_* constants. Dates
 * go both ways as "/Date(millis)/" text, through createJsonAccessDate and extractNumericDate. The
 * only shared state is the Context, used for error logging and to create file handlers. Each local
 * photo path becomes its own image payload, tagged with a personalizacionReforma code chosen by
 * section.
 */
package com.alsara.tm.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alsara.tm.model.Access;
import com.alsara.tm.model.Action;
import com.alsara.tm.model.ChecklistDocument;
import com.alsara.tm.model.ChecklistItem;
import com.alsara.tm.model.CleaningItem;
import com.alsara.tm.model.CustomizingItem;
import com.alsara.tm.model.Incidence;
import com.alsara.tm.model.Product;
import com.alsara.tm.model.ReceptionItem;
import com.alsara.tm.model.Subchapter;
import com.alsara.tm.model.TMList;
import com.alsara.tm.model.TMPhase;
import com.alsara.tm.model.TMZone;
import com.alsara.tm.utils.DateUtils;
import com.alsara.tm.utils.TMprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
	
	/**
	 * Context passed in by the caller; used only for TMprint logging and to build a new
	 * TMFileHandler each time a payload is written, so the handler holds no other state between
	 * calls.
	 */
	private Context context;
	
	/**
	 * Type codes handed to TMFileHandler.saveJson with each outgoing payload. The incidence and
	 * incidence-image codes each have a PROVISIONAL variant, chosen when the incidence's list
	 * number or recid is negative, so keep those pairs in step with createJsonToUploadIncidence
	 * and createJsonsToUploadIncidenceDocuments.
	 */
	public static final int JSON_TYPE_CHECKLIST = 0;
	public static final int JSON_TYPE_IMAGE = 1;
	public static final int JSON_TYPE_ACCESS = 2;
	public static final int JSON_TYPE_LIST = 3;
	public static final int JSON_TYPE_INCIDENCE = 4;
	public static final int JSON_TYPE_INCIDENCE_PROVISIONAL_LISTNUMBER = 5;
	public static final int JSON_TYPE_REFORMS = 6;
	public static final int JSON_TYPE_CUSTOMIZINGS = 7;
	public static final int JSON_TYPE_CUSTOMIZING_IMAGE = 8;
	public static final int JSON_TYPE_CLEANINGS = 9;
	public static final int JSON_TYPE_CLEANING_IMAGE = 10;
	public static final int JSON_TYPE_INCIDENCE_IMAGE = 11;
	public static final int JSON_TYPE_INCIDENCE_IMAGE_PROVISIONAL_RECID = 12;
	public static final int JSON_TYPE_DELETE_ACCESS = 13;
	
	/**
	 * Filter codes understood by includeInChecklistFilter; any other value makes every item fail
	 * the filter.
	 */
	public static final int CHECKLIST_SHOW_ALL = 0;
	public static final int CHECKLIST_SHOW_WRONG = 1;
	public static final int CHECKLIST_SHOW_EMPTY = 2;
	public static final int CHECKLIST_SHOW_INCIDENCES = 3;
	
	/**
	 * Name of the extra zone that readZonesJson appends last; it holds every phase of every zone,
	 * in read order.
	 */
	public static final String allZonesName = "Todas las zonas";
	
	public JsonHandler(Context ctx){
		context = ctx;
	}

	/**
	 * Parses the login response and accepts it when its integer token is nonzero. A missing token
	 * or malformed text is logged and treated the same as a rejected login.
	 */
	public boolean readLoginJson(String jsonStr){
		try {
			JSONObject rootObject = new JSONObject(jsonStr);
			int token = rootObject.getInt("token");
			if (token == 0){
				// incorrect login
				return false;
			}else{
				return true;
			}
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
		return false;
	}
	
	/**
	 * Builds the login request body from the two credentials. On a JSONException the empty string
	 * is returned, so callers never get null here.
	 */
	public String createLoginJson(String user, String password){
		JSONObject userData = new JSONObject();
		try {
			userData.put("user", user);
			userData.put("password", password);
		} catch (JSONException e) {
			return "";
		}
	    String jsonStr = userData.toString();
	    
	    return(jsonStr);
	}
	
	/**
	 * Reads the full login response into a list of strings with fixed positions. Integer fields
	 * are turned into text, so a token of 42 becomes "42". The password at index 4 is the argument
	 * passed in, not a value from the response. Any missing key aborts the whole read, logs the
	 * error and returns null rather than a partial list.
	 */
	public ArrayList<String> extractLoginJson(String jsonStr, String password){
		/* Returned list order:
		 * name, role, email, token, password, userIdAxapta,
		 * SACSupervisor, SACEditarIncidencias, SACAltaListaEspecial, SCLEquipamientoReformas
		 */
    	try {
    		ArrayList<String> loginData = new ArrayList<String>();
			JSONObject login = new JSONObject(jsonStr);

			String name = login.getString("name");
            String role = login.getString("role");
            String email = login.getString("email");
            int token = login.getInt("token");
            String tokenString = token + "";
            String userIdAxapta = login.getString("userIdAxapta");
            int SACSupervisor = login.getInt("SACSupervisor");
            String SACSupervisorString = SACSupervisor + "";
            int SACEditarIncidencias = login.getInt("SACEditarIncidencias");
            String SACEditarIncidenciasString = SACEditarIncidencias + "";
            int SACAltaListaEspecial = login.getInt("SACAltaListaEspecial");
            String SACAltaListaEspecialString = SACAltaListaEspecial + "";
            int SCLEquipamientoReformas = login.getInt("SCLEquipamientoReformas");
            String SCLEquipamientoReformasString = SCLEquipamientoReformas + "";
            
            // fill the login data
            loginData.add(name);
            loginData.add(role);
            loginData.add(email);
            loginData.add(tokenString);
            loginData.add(password);
            loginData.add(userIdAxapta);
            loginData.add(SACSupervisorString);
            loginData.add(SACEditarIncidenciasString);
            loginData.add(SACAltaListaEspecialString);
            loginData.add(SCLEquipamientoReformasString);
            
            return(loginData);
			
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
    	return null;
	}
	
	/**
	 * Builds one TMZone per entry of the zone array, each holding TMPhase objects taken from its
	 * buildings, then appends a synthetic zone named allZonesName that shares the same TMPhase
	 * instances. With two zones holding 2 and 3 buildings the result has three entries, and the
	 * last one holds all 5 phases. Any missing key, or a latitud or longitud that can't be read as
	 * a double, makes the whole call return null.
	 */
	public ArrayList<TMZone> readZonesJson(String jsonStr){
		if (jsonStr == null) return null;
		ArrayList<TMZone> zoneList = new ArrayList<TMZone>();
		ArrayList<TMPhase> allPhases = new ArrayList<TMPhase>();
		
		try {
			JSONArray zones = new JSONArray(jsonStr);
			for (int i = 0; i < zones.length(); i++){
				JSONObject zone = zones.getJSONObject(i);
				String zoneName = zone.getString("name");
				JSONArray buildings = zone.getJSONArray("buildings");
				ArrayList<TMPhase> phases = new ArrayList<TMPhase>();
				for (int j = 0; j < buildings.length(); j++){
					JSONObject building = buildings.getJSONObject(j);
					String phaseName = building.getString("name");
					String phaseId = building.getString("id");
					double latitude = building.getDouble("latitud");
					double longitude = building.getDouble("longitud");
					TMPhase phase = new TMPhase(phaseName, phaseId, latitude, longitude);
					phases.add(phase);
					allPhases.add(phase);
				}
				zoneList.add(new TMZone(zoneName, phases));
			}
			// Added after the loop, so it always sits at the last index, one past the real zones.
			zoneList.add(new TMZone(allZonesName, allPhases));
		} catch (JSONException e) {
			return null;
		}
		
		return zoneList;
	}
	
	/**
	 * Lists the building names of one zone, or of all zones when index is -1. Here index is
	 * zero-based into the raw zone array, unlike readPhaseId, where 0 means all zones and real
	 * zones start at 1. An index past the end makes getJSONObject throw, so the method returns
	 * null.
	 */
	public ArrayList<String> readPhasesJson(String jsonStr, int index){
		if (jsonStr == null) return null;
		ArrayList<String> phaseList = new ArrayList<String>();

		try {
			JSONArray zones = new JSONArray(jsonStr);
			int ini = 0;
			int end = 0;
			if (index == -1){
				ini = 0;
				end = zones.length();
			} else {
				ini = index;
				end = index + 1;
			}
			for (int i = ini; i < end; i++){
				JSONArray buildings = zones.getJSONObject(i).getJSONArray("buildings");
				for (int j = 0; j < buildings.length(); j++){
					phaseList.add(buildings.getJSONObject(j).getString("name"));
				}
			}
		} catch (JSONException e) {
			return null;
		}		
		
		
		return phaseList;
	}
	

	/**
	 * Finds the id of the building at position phaseIndex, counting buildings across the chosen
	 * range of zones. Example with zones A (2 buildings) and B (3 buildings): zoneIndex 0 with
	 * phaseIndex 3 walks A's two buildings and B's first, then returns B's second id. zoneIndex 2
	 * with phaseIndex 1 scans only B and also returns B's second id. On failure the method returns
	 * the strings "JSON exception" and "Not found" instead of null, so a non-null result is not
	 * always an id.
	 */
	public String readPhaseId(String jsonStr, int zoneIndex, int phaseIndex){
		if (jsonStr == null) return null;
		ArrayList<String> phaseList = new ArrayList<String>();

		try {
			JSONArray zones = new JSONArray(jsonStr);
			int ini = 0;
			int end = 0;
			// zone index 0 means all zones
			if (zoneIndex == 0){
				ini = 0;
				end = zones.length();
			} else {
				// Zone choices start at 1 here because 0 selects all zones, so zoneIndex 1 reads
				// the first zone of the array.
				ini = zoneIndex - 1;
				end = zoneIndex;
			}
			int index = 0;
			for (int i = ini; i < end; i++){
				JSONArray buildings = zones.getJSONObject(i).getJSONArray("buildings");
				for (int j = 0; j < buildings.length(); j++){
					if (index == phaseIndex)
						return buildings.getJSONObject(j).getString("id");
					index++;
				}
			}
			
		} catch (JSONException e) {
			return "JSON exception";
		}		
		
		
		return "Not found";
	}
	
	/**
	 * Collects the distinct "tipo" values of the product array in order of first appearance.
	 * Matching ignores case and keeps the first spelling seen, so "Piso", "PISO" and "Local" yield
	 * ["Piso", "Local"]. The duplicate check is a linear scan of the list built so far.
	 */
	public ArrayList<String> readProductTypesJson(String jsonStr){
		if (jsonStr == null) return null;
		ArrayList<String> productTypeList = new ArrayList<String>();
		
		try {
			JSONArray products = new JSONArray(jsonStr);

			for (int i = 0; i < products.length(); i++){
				JSONObject product = products.getJSONObject(i);
				boolean add = true;
				for (int j = 0; j < productTypeList.size(); j++){
					if (product.getString("tipo").equalsIgnoreCase(
							productTypeList.get(j).toString())){
						add = false;
						break;
					}
				}
				if (add)
					productTypeList.add(product.getString(
							"tipo"));
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		
		return productTypeList;
	}
	
	/**
	 * Collects distinct "bloque" values from the products whose "tipo" matches type ignoring case,
	 * or from every product when type is null. Duplicates are found ignoring case, and the first
	 * spelling is kept, as in readProductTypesJson.
	 */
	public ArrayList<String> readBlocksJson(String jsonStr, String type){
		if (jsonStr == null) return null;
		ArrayList<String> blockList = new ArrayList<String>();
		
		try {
			JSONArray products = new JSONArray(jsonStr);

			for (int i = 0; i < products.length(); i++){
				JSONObject product = products.getJSONObject(i);
				if (type == null ||
						product.getString("tipo").equalsIgnoreCase(type)){
					boolean add = true;
					for (int j = 0; j < blockList.size(); j++){
						if (product.getString("bloque").equalsIgnoreCase(
								blockList.get(j))){
							add = false;
							break;
						}
					}
					if (add)
						blockList.add(product.getString("bloque"));
					}
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		
		return blockList;
	}
	
	/**
	 * Returns the "itemname" of every product that passes both filters. A null productType or
	 * block turns that filter off, so two nulls list every product name. Names are not
	 * de-duplicated.
	 */
	public ArrayList<String> readProductsJson(String jsonStr, String productType, String block){
		if (jsonStr == null) return null;
		ArrayList<String> productList = new ArrayList<String>();
		
		try {
			JSONArray products = new JSONArray(jsonStr);

			for (int i = 0; i < products.length(); i++){
				JSONObject product = products.getJSONObject(i);
				boolean add = true;
				if (productType != null && 
						!product.getString("tipo").equalsIgnoreCase(productType)){
					add = false;
				}
				if (block != null && 
						!product.getString("bloque").equalsIgnoreCase(block)){
					add = false;
				}
				if (add)
					productList.add(product.getString("itemname"));
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		
		return productList;
	}
	
	/**
	 * Returns a Product for the first array entry whose "itemname" equals productName ignoring
	 * case. It returns null when nothing matches or when a key of the matching entry is missing.
	 * Only the six constructor fields are filled, unlike getSingleProduct, which also sets zone,
	 * phase, type and block.
	 */
	public Product getProduct(String jsonStr, String productName){
		if (jsonStr == null) return null;

		try {
			JSONArray products = new JSONArray(jsonStr);

			for (int i = 0; i < products.length(); i++){
				JSONObject product = products.getJSONObject(i);
				if (product.getString("itemname").equalsIgnoreCase(productName)){
					return new Product(product.getString(
											"itemid"),
									product.getLong(
											"idProductoORC"),
									product.getString(
											"itemname"),
									product.getInt(
											"condicionesEspeciales"),
									product.getInt(
											"condicionesEspecialesEquipamiento"),
										extractNumericDate(product.getString("fechaEntrega")));
				}
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return null;
	}
	
	/**
	 * Parses a single product object rather than an array and also fills the location and
	 * classification fields; any missing key returns null.
	 */
	public Product getSingleProduct(String jsonStr){
		if (jsonStr == null) return null;

		JSONObject product;
		try {
			product = new JSONObject(jsonStr);
			Product prod = new Product(product.getString(
										"itemid"),
								product.getLong(
										"idProductoORC"),
								product.getString(
										"itemname"),
								product.getInt(
										"condicionesEspeciales"),
								product.getInt(
										"condicionesEspecialesEquipamiento"),
									extractNumericDate(product.getString("fechaEntrega")));
			prod.setProductZone(
					product.getString("nombreZona"));
			prod.setProductPhase(
					product.getString("nombreFase"));
			prod.setProductType(
					product.getString("tipo"));
			prod.setProductBlock(
					product.getString("bloque"));
			return prod;
			
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Builds Product objects for the entries that pass the type and block filters (null turns a
	 * filter off) and sets each one's type. On a JSONException the stack trace is printed and the
	 * products built before the failing entry are returned. A caller can therefore get a shorter
	 * list rather than null; only a null jsonStr gives null.
	 */
	public ArrayList<Product> getAllProducts(String jsonStr, String productType, String block){
		if (jsonStr == null) return null;
		ArrayList<Product> productList = new ArrayList<Product>();
		
		try {
			JSONArray products = new JSONArray(jsonStr);

			for (int i = 0; i < products.length(); i++){
				JSONObject productJson = products.getJSONObject(i);
				boolean add = true;
				if (productType != null && !productJson.getString("tipo").equalsIgnoreCase(productType)){
					add = false;
				}
				if (block != null && !productJson.getString("bloque").equalsIgnoreCase(block)){
					add = false;
				}
				if (add){
					Product product = new Product(productJson.getString(
											"itemid"),
									productJson.getLong(
											"idProductoORC"),
									productJson.getString(
											"itemname"),
									productJson.getInt(
											"condicionesEspeciales"),
									productJson.getInt(
											"condicionesEspecialesEquipamiento"),
										extractNumericDate(productJson.getString("fechaEntrega")));
					product.setProductType(
							productJson.getString("tipo"));
					
					productList.add(product);
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return productList;
	}
	
	/**
	 * Request body asking for the checklist of one product; role is sent under "sacobra". Returns
	 * the empty string if a put fails.
	 */
	public String createChecklistPostJson(String user, String password, String itemId, String role){
		JSONObject userData = new JSONObject();
		try {
			userData.put("user", user);
			userData.put("password", password);
			userData.put("itemid", itemId);
			userData.put("sacobra", role);
		} catch (JSONException e) {
			return "";
		}
	    String jsonStr = userData.toString();
	    
	    return(jsonStr);
	}
	
	/**
	 * Parses a checklist array, either from the server or from the local copy written by
	 * updateLocalJson or createJsonWithOneItemData. Keys read with get* are required, and a single
	 * missing one makes the whole call return null. Keys read with opt* hold local data written by
	 * those methods and may be absent, in which case the local photo lists stay empty.
	 */
	public ArrayList<ChecklistItem> extractChecklistJson(String jsonStr){
		if (jsonStr == null) return null;
		ArrayList<ChecklistItem> chItems = new ArrayList<ChecklistItem>();
		
		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);

				// Server file ids are required even when empty; an item without "idFicheros" drops
				// the whole list.
				JSONArray filesId = item.getJSONArray("idFicheros");
				ArrayList<Long> fId = new ArrayList<Long>();
				for (int j = 0; j < filesId.length(); j++){
					Long id = new Long(filesId.getLong(j));
					fId.add(id);
				}
				// idLocalPhotos and idLocalPhotosUploaded are parallel lists: entry j of the
				// second says whether photo j has already been packaged for upload. The writers
				// emit them only when their sizes match.
				JSONArray localPhotosId = item.optJSONArray("idLocalPhotos");
				ArrayList<String> localFid = new ArrayList<String>();
				if (localPhotosId != null){
					for (int j = 0; j < localPhotosId.length(); j++){
						String localId = localPhotosId.getString(j);
						localFid.add(localId);
					}
				}
				long qRecId = item.getLong("recidPregunta");
				
				ArrayList<Boolean> localFidUploaded = new ArrayList<Boolean>();
				JSONArray localPhotosIdUploaded = item.optJSONArray("idLocalPhotosUploaded");
				if (localPhotosIdUploaded != null){
					for (int j = 0; j < localPhotosIdUploaded.length(); j++){
						boolean localIdUploaded = localPhotosIdUploaded.getBoolean(j);
						localFidUploaded.add(localIdUploaded);
					}
				}
				
				String quest = item.getString("pregunta");
				String descr = item.getString("descripcion");
				String chap = item.getString("sacoficio");
				String subch = item.getString("subcapitulo");
				int answ = item.getInt("respuesta");
				String room = item.getString("idDependencia");
				String log = item.getString("comentarios");
				// optString gives an empty string when "newComments" is absent, so items without
				// pending text get an empty addToLog.
				String addToLog = item.optString("newComments");
				
				ChecklistItem chItem = new ChecklistItem(fId, qRecId, quest, descr, chap, subch, log, answ, room);
				chItem.setLocalPhotos(localFid);
				chItem.setLocalPhotosUploaded(localFidUploaded);
				if (addToLog != null)
					chItem.setAddToLog(addToLog);
				// An absent "deletedDocuments" leaves the item's list null, so anything that
				// writes this item must null-check it, as updateLocalJson does.
				JSONArray documentsToDelete = item.optJSONArray("deletedDocuments");
				if (documentsToDelete != null){
					ArrayList<String> toDelete = new ArrayList<String>();
					for (int j = 0; j < documentsToDelete.length(); j++){
						toDelete.add(documentsToDelete.getString(j));
					}
					chItem.setDocumentsToDelete(toDelete);
				} else {
					chItem.setDocumentsToDelete(null);	
				}
				// "tieneIncidencias" is required; a nonzero value is what makes
				// CHECKLIST_SHOW_INCIDENCES include the item.
				int previousIncidences = item.getInt("tieneIncidencias");
				chItem.setPreviousIncidences(previousIncidences);
									
				chItems.add(chItem);
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return(chItems);
	}
	
	/**
	 * Serializes every checklist item into the array format that extractChecklistJson reads, for
	 * the local copy. The pending "newComments" text is not written here, so it does not survive a
	 * round trip through this method. On a JSONException the error is logged and the empty string
	 * is returned instead of a partial array.
	 */
	public String updateLocalJson(ArrayList<ChecklistItem> allItems, String productId, String checklistType){
		
		JSONArray array = new JSONArray();
		String jsonStr = "";
		try {
			for (int i = 0; i < allItems.size(); i++){
				ChecklistItem item = allItems.get(i);
				JSONObject obj = new JSONObject();
				JSONArray files = new JSONArray();
				ArrayList<Long> filesId = item.getFilesId();
				for (int j = 0; j < filesId.size(); j++){
					files.put(filesId.get(j));
				}
				JSONArray localFiles = new JSONArray();
				JSONArray localFilesUploaded = new JSONArray();
				ArrayList<String> localPhotos = item.getLocalPhotos();
				ArrayList<Boolean> localPhotosUploaded = item.getLocalPhotosUploaded();
				// The size check sits in the loop condition, so when the photo and flag lists
				// differ in length both arrays are written empty. For example, 3 photos with 2
				// flags fail the check at j = 0, and no local photo is kept.
				for (int j = 0; localPhotos.size() == localPhotosUploaded.size()
						&& j < localPhotos.size(); j++){
					localFiles.put(localPhotos.get(j));
					localFilesUploaded.put(localPhotosUploaded.get(j));
				}
				JSONArray documentsToDelete = new JSONArray();
				if (item.getDocumentsToDelete() != null) {
					for (int j = 0; j < item.getDocumentsToDelete().size(); j++) {
						documentsToDelete.put(item.getDocumentsToDelete().get(j));
					}
				}
				obj.put("idFicheros", files);
				obj.put("idLocalPhotos", localFiles);
				obj.put("idLocalPhotosUploaded", localFilesUploaded);
				obj.put("deletedDocuments", documentsToDelete);
				obj.put("recidPregunta", item.getQuestionRecId());
				obj.put("pregunta", item.getQuestion());
				obj.put("descripcion", item.getDescription());
				obj.put("sacoficio", item.getChapter());
				obj.put("subcapitulo", item.getSubChapter());
				obj.put("respuesta", item.getAnswer());
				obj.put("idDependencia", item.getRoomId());
				obj.put("comentarios", item.getLog());
				obj.put("tieneIncidencias", item.getPreviousIncidences());
				array.put(obj);
			}
			
			jsonStr = array.toString();

		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
		return jsonStr;
	}

	/**
	 * Builds the sorted, distinct labels for the section selector: room ids when showPerRoom is
	 * set, chapters otherwise. Distinctness ignores case, but the final sort uses
	 * String.compareTo, which is case-sensitive, so "b" sorts after "C". A null list yields an
	 * empty list.
	 */
	public ArrayList<String> extractChecklistSpinnerItems(ArrayList<ChecklistItem> allItems, boolean showPerRoom){
		ArrayList<String> spinnerItems = new ArrayList<String>();
		if (allItems == null)
			return spinnerItems;
		
		for (int i = 0; i < allItems.size(); i++){
			ChecklistItem item = allItems.get(i);
			String newSpinnerItem;
			if (showPerRoom){
				newSpinnerItem = item.getRoomId();
			} else {
				newSpinnerItem = item.getChapter();
			}
			
			boolean add = true;
			for (int j = 0; j < spinnerItems.size(); j++){
				if (newSpinnerItem.equalsIgnoreCase(
						spinnerItems.get(j))){
					add = false;
					break;
				}
			}
			if (add)
				spinnerItems.add(newSpinnerItem);
		}
		
		Collections.sort(spinnerItems, new Comparator<String>(){
			@Override
			public int compare(String s1, String s2){
				return s1.compareTo(s2);
			}
		});
		return spinnerItems;
	}
	
	
	/**
	 * Returns the positions in allItems, not the items, of every entry whose room or chapter
	 * equals textSelected ignoring case and that passes filterType. Pass the result, together with
	 * the same list, to extractFilteredCheckListItems. The indexes go stale if allItems is
	 * reordered or changed in between.
	 */
	public ArrayList<Integer> filterCheckListItems(ArrayList<ChecklistItem> allItems, boolean showPerRoom,
			String textSelected, int filterType){
		ArrayList<Integer> filteredItems = new ArrayList<Integer>();
		
		for (int i = 0; i < allItems.size(); i++){
			ChecklistItem item = allItems.get(i);
 			String text;
			if (showPerRoom){
				text = item.getRoomId();
			} else {
				text = item.getChapter();
			}
			if (text.equalsIgnoreCase(textSelected) &&
					includeInChecklistFilter(item, filterType)){
				filteredItems.add(new Integer(i));
			}
		}
		
		return filteredItems;
	}
	
	/**
	 * Each filter code accepts only its own condition: KO answers, empty answers, or a nonzero
	 * previous-incidence count. An unknown code reaches the final return and rejects the item.
	 */
	private boolean includeInChecklistFilter(ChecklistItem item, int filterType){
		if (filterType == CHECKLIST_SHOW_ALL)
			return true;
		if (filterType == CHECKLIST_SHOW_WRONG &&
				item.getAnswer() == ChecklistItem.CHECKLIST_KO){
			return true;
		}
		if (filterType == CHECKLIST_SHOW_EMPTY &&
				item.getAnswer() == ChecklistItem.CHECKLIST_EMPTY){
			return true;
		}
		if (filterType == CHECKLIST_SHOW_INCIDENCES &&
				item.getPreviousIncidences() != 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Maps the index list from filterCheckListItems back to items, keeping the index order. An
	 * index outside allItems throws IndexOutOfBoundsException.
	 */
	public ArrayList<ChecklistItem> extractFilteredCheckListItems(ArrayList<ChecklistItem> allItems,
			ArrayList<Integer> indexes){
		ArrayList<ChecklistItem> filteredItems = new ArrayList<ChecklistItem>();
		for (int i = 0; i < indexes.size(); i++){
			filteredItems.add(allItems.get(indexes.get(i).intValue()));
		}
		
		return filteredItems;
	}

	/**
	 * Builds a ChecklistDocument from a downloaded file record whose content arrives in
	 * "base64String". For a jpg the bytes are decoded into a Bitmap and then dropped, so the
	 * document carries either a bitmap or bytes, never both. Other file types keep the bytes and a
	 * null bitmap. Empty jpg data, bytes that BitmapFactory cannot decode, and a missing key all
	 * return null.
	 */
	public ChecklistDocument extractChecklistDocument(String jsonString,
			boolean full) {
				
		try {
			JSONObject item = new JSONObject(jsonString);
			String imageId = item.getString("fileid");
			String fileType = item.getString("fileType");
			String serverName = item.getString("fileName");
			String description = item.getString("fileDescription");
			String base64 = item.getString("base64String");
			// Base64.decode throws IllegalArgumentException on malformed input, and the
			// JSONException handler below does not catch it.
			byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
			Bitmap bitmapImage = null;
			if (isImage(fileType)){
				if (decodedString == null || decodedString.length == 0)
					return null;
				bitmapImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				if (bitmapImage == null) return null;
				decodedString = null;
			}
			
			ChecklistDocument document = new ChecklistDocument(
					bitmapImage, full, decodedString, fileType, description,
					imageId, null, serverName, false);
			
			return document;
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
				
		return null;
	}
	
	/**
	 * Rebuilds a document without content from the metadata written by createJsonWithDocumentData,
	 * whose key names it mirrors. The stored "date" is the time that metadata was created.
	 */
	public ChecklistDocument createEmptyChecklistDocument(String jsonString) {
		
		try {
			JSONObject item = new JSONObject(jsonString);
			String imageId = item.getString("fileid");
			String fileType = item.getString("fileType");
			String serverName = item.getString("fileName");
			String description = item.getString("fileDescription");
			boolean fullBitmap = item.getBoolean("fullBitmap");
			Date date = new Date(item.getLong("date"));
			
			ChecklistDocument document = new ChecklistDocument(
					fullBitmap, fileType, description,
					imageId, null, serverName, date, false);
			
			return document;
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
				
		return null;
	}
	
	/**
	 * Only the extension jpg, in any letter case, counts as an image. jpeg and png do not, so
	 * extractChecklistDocument handles such files as raw bytes. The extension must not be null.
	 */
	public boolean isImage(String extension){
		if (extension.equalsIgnoreCase("jpg"))
			return true;
		return false;
	}
	
	/**
	 * Serializes one checklist item into a one-element array, so the result has the same shape as
	 * the list that extractChecklistJson parses. Unlike updateLocalJson, it also writes
	 * "newComments", which extractChecklistJson reads back as the item's addToLog.
	 */
	public String createJsonWithOneItemData(ChecklistItem item){
		try {
			JSONObject json = new JSONObject();
			json.put("recidPregunta", item.getQuestionRecId());
			json.put("pregunta", item.getQuestion());
			json.put("descripcion", item.getDescription());
			json.put("sacoficio", item.getChapter());					
			json.put("subcapitulo", item.getSubChapter());					
			json.put("comentarios", item.getLog());
			json.put("newComments", item.getAddToLog());					
			json.put("respuesta", item.getAnswer());					
			json.put("idDependencia", item.getRoomId());					
			json.put("tieneIncidencias", item.getPreviousIncidences());

			JSONArray imageList = new JSONArray();

			for (int i = 0; i < item.getFilesId().size(); i++){
				imageList.put(item.getFilesId().get(i));
			}
			json.put("idFicheros", imageList);
			
			JSONArray localPhotoList = new JSONArray();
			JSONArray localPhotoUploaded = new JSONArray();

			// As in updateLocalJson, the size comparison is part of the loop condition, so
			// mismatched photo and flag lists produce two empty arrays.
			for (int i = 0; item.getLocalPhotosUploaded().size() ==
					item.getLocalPhotos().size() && i < item.getLocalPhotos().size(); i++){
				localPhotoList.put(item.getLocalPhotos().get(i));
				localPhotoUploaded.put(item.getLocalPhotosUploaded().get(i));
			}
			json.put("idLocalPhotos", localPhotoList);
			json.put("idLocalPhotosUploaded", localPhotoUploaded);

			JSONArray documentsToDelete = new JSONArray();
			if (item.getDocumentsToDelete() != null){
				for (int i = 0; i < item.getDocumentsToDelete().size(); i++) {
					documentsToDelete.put(item.getDocumentsToDelete().get(i));
				}
			}
			json.put("deletedDocuments", documentsToDelete);
			
			JSONArray array = new JSONArray();
			array.put(json);
			
			return array.toString();
        	
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
			return null;
		}        
	}


	/**
	 * Stores a document's metadata, not its content, stamped with the current time in
	 * milliseconds; createEmptyChecklistDocument reads it back. Returns null if a put fails.
	 */
	public String createJsonWithDocumentData(ChecklistDocument document) {
		Date today = new Date();

	    JSONObject json = new JSONObject();

	    try {
			json.put("fileid", document.getServerId());
			json.put("fileType", document.getFileType());
			json.put("fileName", document.getServerName());
			json.put("fileDescription", document.getDescription());
			json.put("fullBitmap", document.isFullBitmap());
			json.put("date", today.getTime());
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
			return null;
		}
	    
		return json.toString();
		
	}
	
	/**
	 * Returns a new Product that copies the identity fields of chosenProduct and adds the pending
	 * and done action lists parsed from the status response. chosenProduct itself is left
	 * unchanged. A missing array or action object makes the whole call return null.
	 */
	public Product readProductsStatus(Product chosenProduct, String jsonStr){
		ArrayList<Action> pendingActions = new ArrayList<Action>();		
		ArrayList<Action> doneActions = new ArrayList<Action>();		

		try {
			JSONObject productJson = new JSONObject(jsonStr);
			JSONArray pendingActionsJson = productJson.getJSONArray("accionesPendientes");
			JSONArray doneActionsJson = productJson.getJSONArray("accionesRealizadas");

			for (int i = 0; i < pendingActionsJson.length(); i++){
				JSONObject actionJson = pendingActionsJson.getJSONObject(i);
				// readAction returns null when an action lacks "accion" or "fecha", and that null
				// is added to the list as it is.
				Action action = readAction(actionJson);
				pendingActions.add(action);
			}
			for (int i = 0; i < doneActionsJson.length(); i++){
				JSONObject actionJson = doneActionsJson.getJSONObject(i);
				Action action = readAction(actionJson);
				doneActions.add(action);
			}

		} catch (JSONException e1) {
			return null;
		}

		// This Product constructor takes the name after the delivery date, a different argument
		// order from the six-argument form used by the readers above.
		Product product = new Product(
				chosenProduct.getId(),
				chosenProduct.getOrcId(),
				chosenProduct.getSpecialConditions(),
				chosenProduct.getEquipmentSpecialConditions(),
				chosenProduct.getDeliveryDate(),
				chosenProduct.getName(),
				pendingActions,
				doneActions);

		return(product);
	}
	
	/**
	 * Builds an Action from its name and a date taken out of the "fecha" text; a missing key is
	 * logged and gives null.
	 */
	private Action readAction(JSONObject actionJson){
		
		try {
			String actionName = actionJson.getString("accion");

			// date comes as "/Date(millis)/"
			String actionDate = actionJson.getString("fecha");
			// Skips the five characters of "Date(" to reach the digits. For "/Date(123456)/",
			// indexOf gives 1, so numStart is 6, numEnd is 12, and the substring is "123456". Text
			// that is not a plain number raises NumberFormatException, which is not caught here.
			int numStart = 5 + actionDate.indexOf("Date(");
			int numEnd = actionDate.indexOf(")");
			
			String num = actionDate.substring(numStart, numEnd);

			long numLong = new Long(num).longValue();
			Date date = new Date(numLong);
			return new Action(actionName, date);
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}

		return null;
	}

	/**
	 * Request body for a product's status, with its numeric id as "itemid"; returns the empty
	 * string if a put fails.
	 */
	public String createProductSelectedJson(String user, String password, long productId) {
        JSONObject userData = new JSONObject();
	    try {
	        userData.put("user", user);
	        userData.put("password", password);
	        userData.put("itemid", productId);
	    } catch (JSONException e) {
			return "";
	    }
	    String jsonStr = userData.toString();

	    return(jsonStr);
	}

	/**
	 * Saves one payload with the product's checklist answers and one payload per local photo not
	 * yet packaged. The answers payload holds only recid, answer and comments for each question,
	 * and pools the deleted-document ids of every item into a single array. The photo phase runs
	 * even if building the answers payload failed.
	 */
	public void createAllJsonsToUpload(ArrayList<ChecklistItem> checkItems,
			String productId, String role, String username, String password) {
		TMFileHandler fh = new TMFileHandler(context);
		
		JSONObject checklist = new JSONObject();
		try {
			checklist.put("itemid", productId);
			checklist.put("sacobra", role);
			checklist.put("username", username);
			checklist.put("password", password);
			JSONArray questions = new JSONArray();
			JSONArray documentsToDelete = new JSONArray();

			for (int i = 0; i < checkItems.size(); i++){
				ChecklistItem checkItem = checkItems.get(i);
				JSONObject json = new JSONObject();
				json.put("recidPregunta", checkItem.getQuestionRecId());
				json.put("respuesta", checkItem.getAnswer());
				// The item's log is sent under "comments", while the local format stores it as
				// "comentarios".
				json.put("comments", checkItem.getLog());
				questions.put(json);
				
				if (checkItem.getDocumentsToDelete() != null) {
					for (int j = 0; j < checkItem.getDocumentsToDelete().size(); j++) {
						documentsToDelete.put(checkItem.getDocumentsToDelete().get(j));
					}
				}
			}
			checklist.put("preguntas", questions);
			checklist.put("deletedDocuments", documentsToDelete);
			fh.saveJson(checklist, JSON_TYPE_CHECKLIST);

		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}

		for (int i = 0; i < checkItems.size(); i++){
			ChecklistItem checkItem = checkItems.get(i);
			ArrayList<String> photos = checkItem.getLocalPhotos();
			ArrayList<Boolean> photosUploaded = checkItem.getLocalPhotosUploaded();
			// A photo is packaged only when the flag list matches the photo list in size and its
			// flag is false; with mismatched lists, no photo of that item is saved.
			for (int j = 0; j < photos.size(); j++){
				String photoFile = photos.get(j);
				if (photosUploaded.size() == photos.size() &&
						!photosUploaded.get(j)){
					JSONObject image = new JSONObject();
					try {
						image.put("itemid", productId);
						image.put("sacobra", role);
						image.put("username", username);
						image.put("password", password);
						image.put("recidPregunta", checkItem.getQuestionRecId());
						image.put("fileName", fh.extractImageFilename(photoFile));
						image.put("fileType", "jpg");
						// The description is read from the text file whose name createTxtFileName
						// derives from the photo path.
						image.put("imageDescription", fh.readTxtFile(fh.createTxtFileName(photoFile)));
						String b64String = fh.createBase64String(photoFile);
						image.put("base64", b64String);
						fh.saveJson(image, JSON_TYPE_IMAGE);
						// The flag is set after saveJson without checking any outcome of the save.
						photosUploaded.set(j, true);
					} catch (JSONException e) {
						TMprint.writeErrorToFile(context, e);
					}
				}
			}
		}
	}

	/**
	 * Request body asking for a new incidence number for the given item; returns the empty string
	 * on failure.
	 */
	public String createIncidenceNumberJson(String user, String password, long itemId){
		JSONObject userData = new JSONObject();
	    try {
			userData.put("user", user);
			userData.put("password", password);
			userData.put("itemid", itemId);
	    } catch (JSONException e) {
			return "";
	    }
	    String jsonStr = userData.toString();
 	    
	    return(jsonStr);
	}

	public long extractIncidenceId(String jsonStr) {
        /* The json looks like this
         *
		{
            "idIncidencia": 5636985986
        }
*/
		long error = -1;
		// Null input and a response without a numeric "idIncidencia" both give -1.
		if (jsonStr == null) return error;

		try {
			JSONObject json = new JSONObject(jsonStr);
			long incidenceId = json.getLong("idIncidencia");
			return(incidenceId);
			
		} catch (JSONException e) {
			return error;
		}
	}

	/**
	 * Parses an incidence array from the server or from the local copy kept by addIncidenceToJson
	 * and updateIncidenceToJson. Every get* key is required, and the date fields must be in
	 * "/Date(millis)/" form. A single missing key returns null for the whole list.
	 */
	public ArrayList<Incidence> extractIncidencesJson(String jsonStr) {
		if (jsonStr == null) return null;
		ArrayList<Incidence> incidences = new ArrayList<Incidence>();
		
		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);

				long incidenceId = item.getLong(			    
						"idIncidencia");
				String detailId = item.getString(
						"idIncidenciaDetalle");
				String type = item.getString(
						"clasificacion");
				String subchapter = item.getString(
						"idSubcapitulo");
				Date incidentDate = extractNumericDate(
						item.getString("fechaIncidenciaDetalle"));
				String description = item.getString(
						"descripcion");
				String estancia = item.getString(
						"tmvDependenciaId");
				int order = item.getInt(
						"orden");
				int noProceedValue = item.getInt(
						"noProcede");
				// The integer flags become booleans in different ways: any nonzero "noProcede"
				// means not applicable, while "pedirMaterial" is false only when it is exactly 0.
				boolean notApplicable = false;
				if (noProceedValue != 0)
					notApplicable = true;
				String reasonNotApplicable = item.getString(
						"sacNoProcede");
				String detailsNotApplicable = item.getString(
						"descripcionNoProcede");
				Date dateFinished = extractNumericDate(
						item.getString("fechaEjecutadoObra"));
				boolean materialRequest = true;
				if (item.getInt(
						"pedirMaterial") == 0)
					materialRequest = false;
				Date dateMaterialRequest = extractNumericDate(
						item.getString("fechaPedirMaterial"));
				String userMaterialRequest = item.getString(
						"operadorPedirMaterial");
				long listNumber = item.getLong(
						"numeroLista");
				String finishedDetailsText = item.getString(
						"descripcionResolucion");
				long recVersion = item.getLong(
						"recversion");
				long recId = item.getLong(
						"recid");
				int justObservations = item.getInt(
						"esObservaciones");
				String createdBy = item.getString(
						"createdby");

				JSONArray filesId = item.getJSONArray("idFicheros");
				ArrayList<Long> fId = new ArrayList<Long>();
				for (int j = 0; j < filesId.length(); j++){
					Long id = new Long(filesId.getLong(j));
					fId.add(id);
				}

				Incidence incidence = new Incidence(fId, incidenceId, detailId, type, subchapter,
						incidentDate, description, order, notApplicable, reasonNotApplicable,
						detailsNotApplicable, dateFinished, materialRequest, dateMaterialRequest,
						userMaterialRequest, listNumber, finishedDetailsText, recVersion, recId,
						justObservations, createdBy);
				incidence.setEstancia(estancia);

				// Only the paths are kept here. Incidences have no parallel uploaded-flag list, so
				// createJsonsToUploadIncidenceDocuments tracks what was packaged in a list the
				// caller passes in.
				JSONArray localPhotosId = item.optJSONArray("idLocalPhotos");
				ArrayList<String> localFid = new ArrayList<String>();
				if (localPhotosId != null){
					for (int j = 0; j < localPhotosId.length(); j++){
						String localId = localPhotosId.getString(j);
						localFid.add(localId);
					}
				}
				incidence.setLocalPhotos(localFid);

				// Unlike the checklist reader, this reader turns an absent list into an empty list
				// rather than null.
				JSONArray documentsToDelete = item.optJSONArray("deletedDocuments");
				if (documentsToDelete != null) {
					ArrayList<String> toDelete = new ArrayList<String>();
					for (int j = 0; j < documentsToDelete.length(); j++) {
						toDelete.add(documentsToDelete.getString(j));
					}
					incidence.setDocumentsToDelete(toDelete);
				} else {
					incidence.setDocumentsToDelete(new ArrayList<String>());
				}

				incidences.add(incidence);
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return(incidences);
	}

	/**
	 * Appends one incidence to a locally kept array, starting a new array when jsonStr is null or
	 * empty. The stored object also carries the credentials, because createIncidenceJson adds
	 * them.
	 */
	public String addIncidenceToJson(String jsonStr, Incidence newIncidence, String name, String pass){
		ArrayList<Incidence> incidences = new ArrayList<Incidence>();
		JSONArray items;
		try {
			if (jsonStr == null || jsonStr.isEmpty())
                items = new JSONArray();
			else
				items = new JSONArray(jsonStr);
			JSONObject newJson = createIncidenceJson(newIncidence, name, pass);
			items.put(newJson);
			
		} catch (JSONException e) {
			return null;
		}
		
		return items.toString();
	}
	
	/**
	 * Replaces the entry at position with a freshly built object. JSONArray.put(index, value) pads
	 * with nulls when position is past the end, so position 5 on a 3-entry array leaves two null
	 * entries before the new one. Returns null if jsonStr does not parse.
	 */
	public String updateIncidenceToJson(String jsonStr,Incidence newIncidence,
			int position, String name, String pass){
		JSONArray items;
		try {
			items = new JSONArray(jsonStr);
			JSONObject newJson = createIncidenceJson(newIncidence, name, pass);
			items.put(position, newJson);

		} catch (JSONException e) {
			return null;
		}

		return items.toString();
	}

	/**
	 * Builds the full incidence record used both for local storage and for upload. Many fields are
	 * constants rather than values of the incidence: "clasificacion" is always "Lista de
	 * incidencias", counters are 0, and the operator fields use name. Every Date getter used here
	 * must return non-null, since createJsonAccessDate calls getTime on it. Returns null on a
	 * JSONException.
	 */
	public JSONObject createIncidenceJson(Incidence incidence, String name, String pass){
		JSONObject json = new JSONObject();
		try {
			json.put("idIncidencia", incidence.getIncidenceId());
			json.put("idIncidenciaDetalle", incidence.getDetailId());
			json.put("idSubcapitulo", incidence.getSubchapter());
			json.put("fechaIncidenciaDetalle", createJsonAccessDate(incidence.getDate()));
			json.put("descripcion", incidence.getDescription());
			json.put("orden", incidence.getOrder());
			json.put("noProcede", incidence.isNotApplicable() ? 1 : 0);
			// This 0 does not last: a second put of "esObservaciones" further down, with the
			// incidence's own value, overwrites it, because JSONObject.put replaces an existing
			// key.
			json.put("esObservaciones", 0);
			json.put("descripcionNoProcede", incidence.getDetailNotApplicable());
			json.put("sinAccesoReal", 0);
			json.put("plazoPrevisto", 0);
			json.put("fechaEjecutadoObra", createJsonAccessDate(incidence.getDateFinished()));
			// Dates the incidence does not carry are filled with the same Date(0,0,1) value, built
			// with the deprecated constructor that counts years from 1900.
			json.put("fechaNoProcede", createJsonAccessDate(new Date(0,0,1)));
			json.put("sacNoProcede", incidence.getReasonNotApplicable());
			json.put("operadorNoProcede", name);
			json.put("operadorEjecutaObra", name);
			json.put("imprimir", 1);
			json.put("diasPlazoEjecucion", 0);
			json.put("idSubcapituloCausa", "");
			json.put("pedirMaterial", incidence.isMaterialRequest() ? 1 : 0);
			json.put("fechaPedirMaterial", createJsonAccessDate(incidence.getDateMaterialRequest()));
			json.put("operadorPedirMaterial", incidence.getUserMaterialRequest());
			json.put("clasificacion", "Lista de incidencias");
			json.put("contactoOrganizationUnitId", "");
			json.put("tmvDependenciaId", incidence.getEstancia());
			json.put("numeroLista", incidence.getListNumber());
			json.put("hrNumeroListaPlazos", 0);
			json.put("provieneDe", 0);
			json.put("sacProcedencia", 0);
			json.put("fechaEjecutadoSac", createJsonAccessDate(new Date(0,0,1)));
			json.put("fechaEjecutadoCliente", createJsonAccessDate(new Date(0,0,1)));
			json.put("operadorEjecutadoSac", "");
			json.put("operadorEjecutadoCliente", "");
			json.put("fechaIniciarEjecucion", createJsonAccessDate(new Date(0,0,1)));
			json.put("OperadorIncidenciaDetalle", "");
			json.put("lineNum", 0);
			json.put("descripcionResolucion", incidence.getFinishedDetails());
			json.put("danosSac", 0);
			json.put("recversion", incidence.getRecVersion());
			json.put("recid", incidence.getRecId());
			json.put("esObservaciones", incidence.getJustObservations());
			json.put("createdby", incidence.getCreatedBy());
			json.put("username", name);
			json.put("password", pass);
			
			JSONArray files = new JSONArray();
			ArrayList<Long> filesId = incidence.getFilesId();
			for (int j = 0; j < filesId.size(); j++){
				files.put(filesId.get(j));
			}
			JSONArray localFiles = new JSONArray();
			ArrayList<String> localPhotos = incidence.getLocalPhotos();
			if (localPhotos != null){
				for (int j = 0; j < localPhotos.size(); j++){
					localFiles.put(localPhotos.get(j));
				}
			}
			JSONArray documentsToDelete = new JSONArray();
			if (incidence.getDocumentsToDelete() != null) {
				for (int j = 0; j < incidence.getDocumentsToDelete().size(); j++) {
					documentsToDelete.put(incidence.getDocumentsToDelete().get(j));
				}
			}

			json.put("idFicheros", files);
			json.put("idLocalPhotos", localFiles);
			json.put("deletedDocuments", documentsToDelete);
			
			return json;
			
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Wraps one incidence in the "listSACIncidenciaDetalles" array and saves it. A negative list
	 * number selects JSON_TYPE_INCIDENCE_PROVISIONAL_LISTNUMBER, so such incidences are saved
	 * under a different type code from those with a list number of 0 or more.
	 */
	public void createJsonToUploadIncidence(Incidence incidence, String name, String pass) {

		boolean provisionalListNumber = false;
		if (incidence.getListNumber() < 0)
			provisionalListNumber = true;
		
		JSONObject jsonIncidence = createIncidenceJson(incidence, name, pass);			
		
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(jsonIncidence);
		
		JSONObject globalJson = new JSONObject();
		try {
			// If this put fails, only a debug line is printed, and the object is saved without the
			// array.
			globalJson.put("listSACIncidenciaDetalles", jsonArray);
		} catch (JSONException e) {
			TMprint.d(context, "TM", "createJsonToUploadIncidence error");
		}
		TMFileHandler fh = new TMFileHandler(context);
		
		if (provisionalListNumber)
			fh.saveJson(globalJson, JSON_TYPE_INCIDENCE_PROVISIONAL_LISTNUMBER);
		else
			fh.saveJson(globalJson, JSON_TYPE_INCIDENCE);
	}

	/**
	 * Saves one image payload for each incidence photo that is not already in
	 * localPhotosAlreadyUploaded, and returns that same list with the new paths added. Each path
	 * is added before its payload is built, so a photo whose JSON fails is still recorded as
	 * handled. A negative recid selects the provisional image type, as in
	 * createJsonToUploadIncidence.
	 */
	public ArrayList<String> createJsonsToUploadIncidenceDocuments(
			ArrayList<String> localPhotosAlreadyUploaded, Incidence incidence,
			String name, String pass) {

		boolean provisionalRecId = false;
		if (incidence.getRecId() < 0)
			provisionalRecId = true;
		
		TMFileHandler fh = new TMFileHandler(context);
		// incidence images are sent with personalizacionReforma 40286
		
		ArrayList<String> photos = incidence.getLocalPhotos();
		for (int j = 0; j < photos.size(); j++){
			String photoFile = photos.get(j);
			if (!localPhotosAlreadyUploaded.contains(photoFile)){
				localPhotosAlreadyUploaded.add(photoFile);
				JSONObject image = new JSONObject();
				try {
					image.put("personalizacionReforma", 40286);
					image.put("recid", incidence.getRecId());
					image.put("fileName", fh.extractImageFilename(photoFile));
					image.put("fileType", "jpg");
					image.put("username", name);
					image.put("password", pass);
					image.put("imageDescription", fh.readTxtFile(fh.createTxtFileName(photoFile)));
					String b64String = fh.createBase64String(photoFile);
					image.put("base64", b64String);
					if (provisionalRecId)
						fh.saveJson(image, JSON_TYPE_INCIDENCE_IMAGE_PROVISIONAL_RECID);
					else
						fh.saveJson(image, JSON_TYPE_INCIDENCE_IMAGE);
				} catch (JSONException e) {
					TMprint.writeErrorToFile(context, e);
				}				
			}
		}

		return localPhotosAlreadyUploaded;
	}
	

	/**
	 * Parses the access array. All fields are required, dates use the "/Date(millis)/" form, and
	 * "recversion" is read as an int.
	 */
	public ArrayList<Access> extractAccessJson(String jsonStr){
		if (jsonStr == null) return null;
		ArrayList<Access> access = new ArrayList<Access>();
		
		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				
				Date startDate = extractNumericDate(
							item.getString("fechaDesde"));
				Date endDate = extractNumericDate(
							item.getString("fechaHasta"));
				String accessType = item.getString(
									"tipo");
				String accessDetails = item.getString(
									"observaciones");
				String responsible = item.getString(
									"trabajadorResponsable");
				String operadorDesde = item.getString(
									"operadorDesde");
				String phone = item.getString(
									"phoneMobile");
				int version = item.getInt(
									"recversion");
				long id = item.getLong(
									"recid");
				
				Access theAccess = new Access(startDate, endDate, accessType, accessDetails,
										phone, responsible, operadorDesde, version, id);

				access.add(theAccess);
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return(access);
	}

	/**
	 * Appends one access to the locally kept array, starting a new one for null or empty input.
	 * The stored object includes productId and the credentials.
	 */
	public String addAccessToJson(String jsonStr, Access newAccess, long productId, String name, String pass){
		ArrayList<Access> access = new ArrayList<Access>();
		JSONArray items;
		try {
			if (jsonStr == null || jsonStr.isEmpty())
                items = new JSONArray();
			else
				items = new JSONArray(jsonStr);
			JSONObject newJson = createAccessJson(newAccess, productId, name, pass);
			items.put(newJson);
			
		} catch (JSONException e) {
			return null;
		}
		
		return items.toString();
	}
	
	/**
	 * Rebuilds the whole local array from a list of accesses. An empty list gives "[]", and a null
	 * list throws NullPointerException in the for-each loop.
	 */
	public String createAllAccessesJson(ArrayList<Access> accesses, long productId, String name, String pass){

		JSONArray items = new JSONArray();
		for (Access access : accesses){
			JSONObject newJson = createAccessJson(access, productId, name, pass);
			items.put(newJson);
		}
		return items.toString();
	}

	/**
	 * Used by both the local copy and the upload path, so both carry the same fields;
	 * "devueltaCorreo" and "operadorHasta" are fixed values. Returns null on a JSONException.
	 */
	private JSONObject createAccessJson(Access access, long productId, String name, String pass){
		JSONObject json = new JSONObject();
		try {
			json.put("idProducto", productId);
			json.put("fechaDesde", createJsonAccessDate(access.getStartDate()));
			json.put("fechaHasta", createJsonAccessDate(access.getEndDate()));
			json.put("tipo", access.getAccessType());
			json.put("observaciones", access.getAccessDetails());
			json.put("devueltaCorreo", 0);
			json.put("phoneMobile", access.getPhone());
			json.put("trabajadorResponsable", access.getResponsible());
			json.put("operadorHasta", "");
			json.put("operadorDesde", access.getOperadorDesde());
			json.put("recversion", access.getRecVersion());
			json.put("recid", access.getRecId());
			json.put("username", name);
			json.put("password", pass);
			return json;
			
		} catch (JSONException e) {
			return null;
		}		
	}
	
	// dates are sent as "/Date(millis)/"
	private String createJsonAccessDate(Date date) {
		// Inverse of extractNumericDate: a Date whose getTime() is 123456 becomes
		// "/Date(123456)/". A null date throws NullPointerException.
		String txt = "/Date(" + date.getTime() + ")/";
		return txt;
	}

	/**
	 * Wraps one access in "listSACAccesoViviendas" and saves it with JSON_TYPE_ACCESS. A failed
	 * put only prints a debug line, and the object is saved without the array.
	 */
	public void createJsonToUploadAccess(Access access, long productId, String name, String pass) {
		JSONObject jsonAccess = createAccessJson(access, productId, name, pass);			
		
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(jsonAccess);
		
		JSONObject globalJson = new JSONObject();
		try {
			globalJson.put("listSACAccesoViviendas", jsonArray);
		} catch (JSONException e) {
			TMprint.d(context, "TM", "createJsonToUploadAccess error");
		}
		TMFileHandler fh = new TMFileHandler(context);
		fh.saveJson(globalJson, JSON_TYPE_ACCESS);
	}
	
	/**
	 * Reads the digits between the first "(" and the first ")". For "/Date(123456)/", start is 5
	 * and end is 12, so substring(6, 12) gives "123456" milliseconds. The text inside must be a
	 * plain long; anything else raises NumberFormatException, which the callers' JSONException
	 * handlers do not catch. Text without a ")" fails in substring.
	 */
	private Date extractNumericDate(String dateTxtWithParenthesis){

		int start = dateTxtWithParenthesis.indexOf("(");
		int end = dateTxtWithParenthesis.indexOf(")");
		String dateTxt = dateTxtWithParenthesis.substring(start + 1, end);
		Date date = new Date(new Long(dateTxt).longValue());
		return date;
	}
	
	/**
	 * Builds a delete request that identifies the access only by its recid, adds the credentials,
	 * and saves it with JSON_TYPE_DELETE_ACCESS.
	 */
	public void createJsonToDeleteAccess(Access access, String name, String pass){
		
		JSONObject json = new JSONObject();		
		try {
			json.put("username", name);
			json.put("password", pass);
			json.put("recid", access.getRecId());
		} catch (JSONException e){
			TMprint.d(context, "TM", "createJsonToDeleteAccess error");
		}
		TMFileHandler fh = new TMFileHandler(context);
		fh.saveJson(json, JSON_TYPE_DELETE_ACCESS);
	}

	/**
	 * Returns the "nombre" of each entry in array order, keeping duplicates, and null on any
	 * missing key. extractEstancias and extractAccessTypes below do the same for their own lists.
	 */
	public ArrayList<String> extractReasonsNotApplicable(String jsonStr) {
		if (jsonStr == null) return null;
		ArrayList<String> reasons = new ArrayList<String>();

		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				String reason = items.getJSONObject(i).getString("nombre");
				reasons.add(reason);
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return(reasons);
	}
	
	public ArrayList<String> extractEstancias(String jsonStr) {
		if (jsonStr == null) return null;
		ArrayList<String> estancias = new ArrayList<String>();

		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				String estancia = items.getJSONObject(i).getString("nombre");
				estancias.add(estancia);
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return(estancias);
	}

	public ArrayList<String> extractAccessTypes(String jsonStr) {
		if (jsonStr == null) return null;
		ArrayList<String> types = new ArrayList<String>();

		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				String type = items.getJSONObject(i).getString("nombre");
				types.add(type);
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return(types);
	}

	/**
	 * Same pattern as the readers above, but it reads "clasificacion" instead of "nombre".
	 */
	public ArrayList<String> extractListTypes(String jsonStr) {
		if (jsonStr == null) return null;
		ArrayList<String> types = new ArrayList<String>();

		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				String type = items.getJSONObject(i).getString("clasificacion");
				types.add(type);
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return(types);
	}

	/**
	 * Maps each subchapter id to its Subchapter; if an id repeats, the last entry read wins. After
	 * the loop, a fixed entry is stored under "9999" with DateUtils.nullDate(). Because it is put
	 * last, it replaces any server entry with that id.
	 */
	public HashMap<String, Subchapter> extractChaptersJson(String jsonStr) {
		if (jsonStr == null) return null;
		HashMap<String, Subchapter> subchapters = new HashMap<String, Subchapter>();

		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				String subchapterId = item.getString(
						"idSubcapitulo");
				String chapterId = item.getString(
						"idcapitulo");
				String chapter = item.getString(
						"capitulo");
				String subchapter = item.getString(
						"subcapitulo");
				Date date = extractNumericDate(
						item.getString("fin"));
				Subchapter sch = new Subchapter(chapterId, subchapterId, chapter, subchapter, date);
				
				subchapters.put(subchapterId, sch);
			}
			Subchapter sch = new Subchapter("99", "9999", "-", "-", DateUtils.nullDate());
			subchapters.put("9999", sch);
			
		} catch (JSONException e) {
			return null;
		}
		
		return(subchapters);
	}

	/**
	 * Parses list headers. "itemId" is optional and defaults to 0 when absent; every other key is
	 * required.
	 */
	public ArrayList<TMList> extractIncidenceLists(String jsonStr) {
		if (jsonStr == null) return null;
		ArrayList<TMList> lists = new ArrayList<TMList>();

		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);

				Date date = extractNumericDate(
						item.getString("fechaIncidenciaDetalle"));
				long number = item.getLong(
						"numeroLista");
				String type = item.getString(
						"clasificacion");
				int numberOne = item.getInt(
						"numeroLista1");
				long incidenceId = item.getLong(
						"idIncidencia");

				boolean hasNumericProductId = item.has("itemId");
				long numericProductId = 0;
				if (hasNumericProductId){
					numericProductId = item.getLong(
							"itemId");
				}
				
				TMList list = new TMList(date, number, type, numberOne, incidenceId, numericProductId);
				lists.add(list);
			}

		} catch (JSONException e) {
			return null;
		}
		
		return lists;
	}

	/**
	 * Appends one list to the locally kept array, starting a new one for null or empty input.
	 */
	public String addListToJson(String jsonStr, TMList newList, String name, String pass) {
		
		ArrayList<Incidence> incidences = new ArrayList<Incidence>();
		JSONArray items;
		try {
			if (jsonStr == null || jsonStr.isEmpty())
                items = new JSONArray();
			else
				items = new JSONArray(jsonStr);
			JSONObject newJson = createListJson(newList, name, pass);
			items.put(newJson);
			
		} catch (JSONException e) {
			return null;
		}
		
		return items.toString();
	}
	
	/**
	 * "numeroLista1" is normalized to 0 or 1, so a stored value of 5 is written as 1. recversion
	 * and recid are always 0 here. Returns null on a JSONException.
	 */
	private JSONObject createListJson(TMList list, String name, String pass){
		JSONObject json = new JSONObject();
		try {
			json.put("numeroLista", list.getListNumber());
			json.put("idIncidencia", list.getIncidenceId());
			json.put("itemId", list.getItemId());
			json.put("fechaIncidenciaDetalle", createJsonAccessDate(list.getListDate()));
			json.put("clasificacion", list.getListType());
			json.put("numeroLista1", list.getNumberOneList() == 0 ? 0 : 1);
			json.put("hrNumeroListaPlazos", 0);
			json.put("recversion", 0);
			json.put("recid", 0);
			json.put("username", name);
			json.put("password", pass);
			
			return json;
			
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Wraps one list in "listSACHRListasNumeroSinGrupo" and saves it with JSON_TYPE_LIST. Unlike
	 * the other upload builders, it returns whatever saveJson returns.
	 */
	public String createJsonToUploadList(TMList list, String name, String pass) {
		JSONObject jsonList = createListJson(list, name, pass);			
		
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(jsonList);
		
		JSONObject globalJson = new JSONObject();
		try {
			globalJson.put("listSACHRListasNumeroSinGrupo", jsonArray);
		} catch (JSONException e) {
			TMprint.d(context, "TM", "createJsonToUploadAccess error");
		}
		TMFileHandler fh = new TMFileHandler(context);
		return fh.saveJson(globalJson, JSON_TYPE_LIST);
	}

	/**
	 * Parses customizing items, the non-reform kind of CustomizingItem, from the server or from a
	 * local copy. Each item carries three file-id sets and three local-photo sets: suffix 2 for
	 * the item's own files, no suffix for audit, and suffix 3 for SAC. Only the unsuffixed and
	 * suffix-2 id arrays are required. A missing required key returns null for the whole list.
	 */
	public ArrayList<CustomizingItem> extractCustomizingsJson(String jsonStr) {
		TMprint.d(context, "TM", "extractCustomizingsJson");
		if (jsonStr == null) return null;
		
		ArrayList<CustomizingItem> custList = new ArrayList<CustomizingItem>();
		
		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);

				JSONArray filesId = item.getJSONArray("idFicheros2");
				ArrayList<Long> fId = new ArrayList<Long>();
				for (int j = 0; j < filesId.length(); j++){
					Long id = new Long(filesId.getLong(j));
					fId.add(id);
				}
				
				// idFicheros is for Audit
				JSONArray filesIdAudit = item.getJSONArray("idFicheros");
				ArrayList<Long> fIdAud = new ArrayList<Long>();

				for (int j = 0; j < filesIdAudit.length(); j++){
					Long id = new Long(filesIdAudit.getLong(j));
					fIdAud.add(id);
				}
				
				// idFicheros 3 is for Sac
				JSONArray filesIdSac = item.optJSONArray("idFicheros3");
				ArrayList<Long> fIdSac = new ArrayList<Long>();
				if (filesIdSac != null){
					for (int j = 0; j < filesIdSac.length(); j++){
						Long id = new Long(filesIdSac.getLong(j));
						fIdSac.add(id);
					}
				}
				
				JSONArray localPhotosId = item.optJSONArray("idLocalPhotos2");
				ArrayList<String> localFid = new ArrayList<String>();
				if (localPhotosId != null){
					for (int j = 0; j < localPhotosId.length(); j++){
						String localId = localPhotosId.getString(j);
						localFid.add(localId);
					}
				}

				// Local Photos Audit
				JSONArray localPhotosIdAud = item.optJSONArray("idLocalPhotos");
				ArrayList<String> localFidAud = new ArrayList<String>();
				if (localPhotosIdAud != null){
					for (int j = 0; j < localPhotosIdAud.length(); j++){
						String localId = localPhotosIdAud.getString(j);
						localFidAud.add(localId);
					}
				}

				// Local Photos Sac
				JSONArray localPhotosIdSac = item.optJSONArray("idLocalPhotos3");
				ArrayList<String> localFidSac = new ArrayList<String>();
				if (localPhotosIdSac != null){
					for (int j = 0; j < localPhotosIdSac.length(); j++){
						String localId = localPhotosIdSac.getString(j);
						localFidSac.add(localId);
					}
				}
				
				String question = item.getString("pregunta");
				String description = item.getString("respuesta");
				Date dateWorks = extractNumericDate(
						item.getString("voBoObra"));
				Date dateReforms = extractNumericDate(
						item.getString("voRefEqu"));
				// optInt gives 0 when the SAC enum is absent, whereas the reforms enum is
				// required.
				int answerSacEnum = item.optInt(
						"TMVPersonalizacionVoBoSACEnum");
				int answerReformsEnum = item.getInt(
						"TMVPersonalizacionVoBoRefEquEnum");
				Date dateSac = extractNumericDate(
						item.getString("voBoSac"));
				String commentWorks = item.getString(
						"observacionesObra");
				// getString yields the literal text "null" for a JSON null, and that text is
				// turned into an empty comment here and for the two comments below.
				if (commentWorks.equalsIgnoreCase("null"))
					commentWorks = "";
				String commentReforms = item.getString(
						"observacionesAuditoria");
				if (commentReforms.equalsIgnoreCase("null"))
					commentReforms = "";
				String commentSac = item.getString(
						"observacionesSAC");
				if (commentSac.equalsIgnoreCase("null"))
					commentSac = "";
				long recId = item.getLong(
						"recid");
				long recVersion = item.getLong(
						"recversion");
				long order = item.getLong(
						"orden");
				String responseId = item.optString(
						"respuestaID");
				
				// The add* comment texts are written by createJsonWithOneCustomizingItemData and
				// updateLocalCustomizingsJson and may be absent; optString then returns an empty
				// string.
				String addCommentWorks = item.optString("addCommentWorks");
				String addCommentReforms = item.optString("addCommentReforms");
				String addCommentSAC = item.optString("addCommentSAC");
				if (addCommentWorks == null) addCommentWorks = "";
				if (addCommentReforms == null) addCommentReforms = "";
				if (addCommentSAC == null) addCommentSAC = "";
				
				// The leading false marks a customizing item. The dependency id is passed as ""
				// because this kind carries none in its JSON.
				CustomizingItem cust = new CustomizingItem(false, fId, fIdAud, fIdSac, localFid, localFidAud, 
						localFidSac, recId, recVersion,
						order, question, description, commentWorks, commentReforms,
						commentSac, dateWorks, dateReforms, answerReformsEnum, 
						answerSacEnum, dateSac, "", responseId, addCommentWorks,
						addCommentReforms, addCommentSAC);
				
				JSONArray documentsToDelete = item.optJSONArray("deletedDocuments");
				if (documentsToDelete != null){
					ArrayList<String> toDelete = new ArrayList<String>();
					for (int j = 0; j < documentsToDelete.length(); j++){
						toDelete.add(documentsToDelete.getString(j));
					}
					cust.setDocumentsToDelete(toDelete);
				} else {
					cust.setDocumentsToDelete(null);	
				}
				
				custList.add(cust);
			}
			
		} catch (JSONException e) {
			TMprint.d(context, "TM", "extractCustomizingsJson JSONException e");
			return null;
		}

		return(custList);
	}
	
	/**
	 * Parses reform items into the same CustomizingItem type, with the reform flag set. The key
	 * names differ from customizings: "reformaId" becomes the question, "reformasDescripcion" the
	 * description, and the three dates come from the fecha* keys. The SAC enum and the local lists
	 * are optional; every other field is required.
	 */
	public ArrayList<CustomizingItem> extractReformsJson(String jsonStr) {
		
		if (jsonStr == null) return null;
		
		ArrayList<CustomizingItem> custList = new ArrayList<CustomizingItem>();
		
		try {
			JSONArray items = new JSONArray(jsonStr);
			for (int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);

				JSONArray filesId = item.getJSONArray("idFicheros2");
				ArrayList<Long> fId = new ArrayList<Long>();
				for (int j = 0; j < filesId.length(); j++){
					Long id = new Long(filesId.getLong(j));
					fId.add(id);
				}

				// Files Id Audit
				JSONArray filesIdAudit = item.getJSONArray("idFicheros");
				ArrayList<Long> fIdAud = new ArrayList<Long>();
				for (int j = 0; j < filesIdAudit.length(); j++){
					Long id = new Long(filesIdAudit.getLong(j));
					fIdAud.add(id);
				}
				
				// idFicheros 3 is for Sac
				JSONArray filesIdSac = item.optJSONArray("idFicheros3");
				ArrayList<Long> fIdSac = new ArrayList<Long>();
				if (filesIdSac != null){
					for (int j = 0; j < filesIdSac.length(); j++){
						Long id = new Long(filesIdSac.getLong(j));
						fIdSac.add(id);
					}
				}

				JSONArray localPhotosId = item.optJSONArray("idLocalPhotos2");
				ArrayList<String> localFid = new ArrayList<String>();
				if (localPhotosId != null){
					for (int j = 0; j < localPhotosId.length(); j++){
						String localId = localPhotosId.getString(j);
						localFid.add(localId);
					}
				}

				// Local Photos Audit
				JSONArray localPhotosIdAud = item.optJSONArray("idLocalPhotos");
				ArrayList<String> localFidAud = new ArrayList<String>();
				if (localPhotosIdAud != null){
					for (int j = 0; j < localPhotosIdAud.length(); j++){
						String localId = localPhotosIdAud.getString(j);
						localFidAud.add(localId);
					}
				}

				// Local Photos Sac
				JSONArray localPhotosIdSac = item.optJSONArray("idLocalPhotos3");
				ArrayList<String> localFidSac = new ArrayList<String>();
				if (localPhotosIdSac != null){
					for (int j = 0; j < localPhotosIdSac.length(); j++){
						String localId = localPhotosIdSac.getString(j);
						localFidSac.add(localId);
					}
				}
				
				String question = item.getString("reformaId");
				String description = item.getString("reformasDescripcion");
				Date dateWorks = extractNumericDate(
						item.getString("fechaEjecucion"));
				Date dateReforms = extractNumericDate(
						item.getString("fechaEjecutadoReformas"));
				int answerReformsEnum = item.getInt(
						"TMVReformasFechaEjecutadoReformasEnum");
				int answerSacEnum = item.optInt(
						"TMVReformasFechaEjecutadoSACEnum");
				
				Date dateSac = extractNumericDate(
						item.getString("fechaEjecutadoSAC"));
				String commentWorks = item.getString(
						"observacionesInternas");
				if (commentWorks.equalsIgnoreCase("null"))
					commentWorks = "";
				String commentReforms = item.getString(
						"observacionesAuditoria");
				if (commentReforms.equalsIgnoreCase("null"))
					commentReforms = "";
				String commentSac = item.getString(
						"observacionesSAC");
				if (commentSac.equalsIgnoreCase("null"))
					commentSac = "";
				long recId = item.getLong(
						"recid");
				long recVersion = item.getLong(
						"recversion");
				// reform items have no order
				long order = -1;
				String depId = item.getString("dependenciaId");				

				String addCommentWorks = item.optString("addCommentWorks");
				String addCommentReforms = item.optString("addCommentReforms");
				String addCommentSAC = item.optString("addCommentSAC");
				if (addCommentWorks == null) addCommentWorks = "";
				if (addCommentReforms == null) addCommentReforms = "";
				if (addCommentSAC == null) addCommentSAC = "";

				// Reform items carry a dependency id but no response id, so "" is passed for the
				// response id.
				CustomizingItem cust = new CustomizingItem(true, fId, fIdAud, fIdSac, localFid, localFidAud, localFidSac,
						recId, recVersion,
						order, question, description, commentWorks, commentReforms,
						commentSac, dateWorks, dateReforms, answerReformsEnum, 
						answerSacEnum, dateSac, depId, "", addCommentWorks, addCommentReforms, addCommentSAC);
				
				JSONArray documentsToDelete = item.optJSONArray("deletedDocuments");
				if (documentsToDelete != null){
					ArrayList<String> toDelete = new ArrayList<String>();
					for (int j = 0; j < documentsToDelete.length(); j++){
						toDelete.add(documentsToDelete.getString(j));
					}
					cust.setDocumentsToDelete(toDelete);
				} else {
					cust.setDocumentsToDelete(null);	
				}
				
				custList.add(cust);
			}
			
		} catch (JSONException e) {
			return null;
		}

		return(custList);
	}
	/**
	 * Serializes one customizing or reform item into a one-element array, using the key set of its
	 * kind, so extractCustomizingsJson or extractReformsJson can read it back. Neither reader
	 * looks at "reformItem"; the kind is decided by which reader the caller uses. Returns null on
	 * a JSONException.
	 */
	public String createJsonWithOneCustomizingItemData(CustomizingItem item) {

		try {
			JSONObject json = new JSONObject();
			json.put("reformItem", item.isReformItem());

			if (item.isReformItem()){
				json.put("reformaId", item.getQuestion());
				json.put("reformasDescripcion", item.getDescription());
				json.put("fechaEjecucion", createJsonAccessDate(item.getAnswerWorks()));					
				json.put("fechaEjecutadoReformas", createJsonAccessDate(item.getAnswerReforms()));					
				json.put("TMVReformasFechaEjecutadoReformasEnum", item.getAnswerReformsEnum());					
				json.put("TMVReformasFechaEjecutadoSACEnum", item.getAnswerSacEnum());					
				json.put("fechaEjecutadoSAC", createJsonAccessDate(item.getAnswerSAC()));					
				json.put("observacionesInternas", item.getCommentWorks());
				json.put("observacionesAuditoria", item.getCommentReforms());
			} else {
				json.put("pregunta", item.getQuestion());					
				json.put("respuesta", item.getDescription());
				json.put("voBoObra", createJsonAccessDate(item.getAnswerWorks()));					
				json.put("voRefEqu", createJsonAccessDate(item.getAnswerReforms()));					
				json.put("TMVPersonalizacionVoBoRefEquEnum", item.getAnswerReformsEnum());					
				json.put("TMVPersonalizacionVoBoSACEnum", item.getAnswerSacEnum());					
				json.put("voBoSac", createJsonAccessDate(item.getAnswerSAC()));
				json.put("observacionesObra", item.getCommentWorks());
				json.put("observacionesAuditoria", item.getCommentReforms());					
				// For customizing items the SAC comment is written twice: here, and as
				// "observacionesSAC" below.
				json.put("observaciones", item.getCommentSAC());

			}
			// Keys shared by both kinds, including the pending add* comments that the readers pick
			// up with optString.
			json.put("observacionesSAC", item.getCommentSAC());
			json.put("recid", item.getQuestionRecId());
			json.put("recversion", item.getQuestionRecVersion());
			json.put("orden", item.getQuestionOrder());
			json.put("dependenciaId", item.getDependenciaId());
			json.put("respuestaID", item.getRespuestaId());
			json.put("addCommentWorks", item.getAddCommentWorks());
			json.put("addCommentReforms", item.getAddCommentReforms());
			json.put("addCommentSAC", item.getAddCommentSAC());

			JSONArray imageList = new JSONArray();
			for (int i = 0; i < item.getFilesId().size(); i++){
				imageList.put(item.getFilesId().get(i));
			}
			json.put("idFicheros2", imageList);
			
			JSONArray imageListAud = new JSONArray();
			for (int i = 0; i < item.getFilesIdAudit().size(); i++){
				imageListAud.put(item.getFilesIdAudit().get(i));
			}
			json.put("idFicheros", imageListAud);
			
			JSONArray imageListSac = new JSONArray();
			for (int i = 0; i < item.getFilesIdSac().size(); i++){
				imageListSac.put(item.getFilesIdSac().get(i));
			}
			json.put("idFicheros3", imageListSac);
			
			JSONArray localPhotoList = new JSONArray();
			for (int i = 0; i < item.getLocalPhotos().size(); i++){
				localPhotoList.put(item.getLocalPhotos().get(i));
			}
			json.put("idLocalPhotos2", localPhotoList);
			
			JSONArray localPhotoListAud = new JSONArray();
			for (int i = 0; i < item.getLocalPhotosAudit().size(); i++){
				localPhotoListAud.put(item.getLocalPhotosAudit().get(i));
			}
			json.put("idLocalPhotos", localPhotoListAud);
			
			JSONArray localPhotoListSac = new JSONArray();
			for (int i = 0; i < item.getLocalPhotosSac().size(); i++){
				localPhotoListSac.put(item.getLocalPhotosSac().get(i));
			}
			json.put("idLocalPhotos3", localPhotoListSac);
			
			JSONArray documentsToDelete = new JSONArray();
			if (item.getDocumentsToDelete() != null){
				for (int i = 0; i < item.getDocumentsToDelete().size(); i++) {
					documentsToDelete.put(item.getDocumentsToDelete().get(i));
				}
			}
			json.put("deletedDocuments", documentsToDelete);
			
			JSONArray array = new JSONArray();
			array.put(json);
						
			return array.toString();
			
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
			return null;
		}        
	}

	/**
	 * Serializes only the items whose kind matches reforms, so customizings and reforms end up in
	 * separate arrays even when allItems mixes them. With no matching item the result is "[]"; on
	 * a JSONException it is the empty string.
	 */
	public String updateLocalCustomizingsJson(ArrayList<CustomizingItem> allItems,
			boolean reforms) {
		JSONArray array = new JSONArray();
		String jsonStr = "";
		try {
			for (int i = 0; i < allItems.size(); i++){
				
				CustomizingItem item = allItems.get(i);
				if (item.isReformItem() != reforms) continue;
				JSONObject json = new JSONObject();
				json.put("reformItem", item.isReformItem());

				if (!item.isReformItem()){
					json.put("pregunta", item.getQuestion());					
					json.put("respuesta", item.getDescription());
					json.put("voBoObra", createJsonAccessDate(item.getAnswerWorks()));					
					json.put("voRefEqu", createJsonAccessDate(item.getAnswerReforms()));					
					json.put("TMVPersonalizacionVoBoRefEquEnum", item.getAnswerReformsEnum());					
					json.put("TMVPersonalizacionVoBoSACEnum", item.getAnswerSacEnum());					
					json.put("voBoSac", createJsonAccessDate(item.getAnswerSAC()));
					json.put("observacionesObra", item.getCommentWorks());
					json.put("observacionesAuditoria", item.getCommentReforms());					
					json.put("observaciones", item.getCommentSAC());
				} else {
					json.put("reformaId", item.getQuestion());
					json.put("reformasDescripcion", item.getDescription());
					json.put("fechaEjecucion", createJsonAccessDate(item.getAnswerWorks()));					
					json.put("fechaEjecutadoReformas", createJsonAccessDate(item.getAnswerReforms()));					
					json.put("TMVReformasFechaEjecutadoReformasEnum", item.getAnswerReformsEnum());					
					json.put("TMVReformasFechaEjecutadoSACEnum", item.getAnswerSacEnum());					
					json.put("fechaEjecutadoSAC", createJsonAccessDate(item.getAnswerSAC()));					
					json.put("observacionesInternas", item.getCommentWorks());
					json.put("observacionesAuditoria", item.getCommentReforms());
				}
				json.put("observacionesSAC", item.getCommentSAC());
				json.put("recid", item.getQuestionRecId());
				json.put("recversion", item.getQuestionRecVersion());
				json.put("orden", item.getQuestionOrder());
				json.put("dependenciaId", item.getDependenciaId());
				json.put("respuestaID", item.getRespuestaId());
				json.put("addCommentWorks", item.getAddCommentWorks());
				json.put("addCommentReforms", item.getAddCommentReforms());
				json.put("addCommentSAC", item.getAddCommentSAC());
				
				JSONArray imageList = new JSONArray();
				for (int j = 0; j < item.getFilesId().size(); j++){
					imageList.put(item.getFilesId().get(j));
				}
				json.put("idFicheros2", imageList);
				
				JSONArray imageListAud = new JSONArray();
				for (int j = 0; j < item.getFilesIdAudit().size(); j++){
					imageListAud.put(item.getFilesIdAudit().get(j));
				}
				json.put("idFicheros", imageListAud);
				
				JSONArray imageListSac = new JSONArray();
				for (int j = 0; j < item.getFilesIdSac().size(); j++){
					imageListSac.put(item.getFilesIdSac().get(j));
				}
				json.put("idFicheros3", imageListSac);
				
				JSONArray localPhotoList = new JSONArray();
				for (int j = 0; j < item.getLocalPhotos().size(); j++){
					localPhotoList.put(item.getLocalPhotos().get(j));
				}
				json.put("idLocalPhotos2", localPhotoList);
				
				JSONArray localPhotoListAud = new JSONArray();
				for (int j = 0; j < item.getLocalPhotosAudit().size(); j++){
					localPhotoListAud.put(item.getLocalPhotosAudit().get(j));
				}
				json.put("idLocalPhotos", localPhotoListAud);
				
				JSONArray localPhotoListSac = new JSONArray();
				for (int j = 0; j < item.getLocalPhotosSac().size(); j++){
					localPhotoListSac.put(item.getLocalPhotosSac().get(j));
				}
				json.put("idLocalPhotos3", localPhotoListSac);
				
				JSONArray documentsToDelete = new JSONArray();
				if (item.getDocumentsToDelete() != null) {
					for (int j = 0; j < item.getDocumentsToDelete().size(); j++) {
						documentsToDelete.put(item.getDocumentsToDelete().get(j));
					}
				}
				json.put("deletedDocuments", documentsToDelete);
				
				array.put(json);
			}
			
			jsonStr = array.toString();

		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
		return jsonStr;
	}

	/**
	 * For each item flagged as modified, saves one data payload (JSON_TYPE_REFORMS or
	 * JSON_TYPE_CUSTOMIZINGS, by kind) and one image payload for every local photo in its three
	 * photo sets. Unmodified items are skipped entirely, photos included. No uploaded flag is kept
	 * here, so each call packages every local photo of a modified item again.
	 */
	public void createAllCustomizingJsonsToUpload(ArrayList<CustomizingItem> checkItems,
			String productId, String username, String password) {
		
		TMFileHandler fh = new TMFileHandler(context);

		for (int i = 0; i < checkItems.size(); i++){
			
			CustomizingItem checkItem = checkItems.get(i);
			
			// upload only items whose details have been modified
			if (checkItem.isDetailModified()){
				JSONObject checklist = new JSONObject();
				try {
					JSONArray documentsToDelete = new JSONArray();
	
					checklist.put("username", username);
					checklist.put("password", password);
					checklist.put("recversion", checkItem.getQuestionRecVersion());
					checklist.put("recid", checkItem.getQuestionRecId());
					
					if (checkItem.getDocumentsToDelete() != null) {
						for (int j = 0; j < checkItem.getDocumentsToDelete().size(); j++) {
							documentsToDelete.put(checkItem.getDocumentsToDelete().get(j));
						}
					}
					checklist.put("deletedDocuments", documentsToDelete);
					
					// The data payload holds only ids, credentials, comments, dates, enums and
					// deleted documents, not question text or file ids, under the key names of the
					// item's kind.
					if (checkItem.isReformItem()){
						checklist.put("observacionesInternas", checkItem.getCommentWorks());
						checklist.put("observacionesAuditoria", checkItem.getCommentReforms());
						checklist.put("observacionesSAC", checkItem.getCommentSAC());
						checklist.put("fechaEjecucion", createJsonAccessDate(checkItem.getAnswerWorks()));
						checklist.put("fechaEjecutadoReformas", createJsonAccessDate(checkItem.getAnswerReforms()));
						checklist.put("TMVReformasFechaEjecutadoReformasEnum", checkItem.getAnswerReformsEnum());
						checklist.put("TMVReformasFechaEjecutadoSACEnum", checkItem.getAnswerSacEnum());
						checklist.put("fechaEjecutadoSAC", createJsonAccessDate(checkItem.getAnswerSAC()));
						fh.saveJson(checklist, JSON_TYPE_REFORMS);
					} else {
						checklist.put("observacionesObra", checkItem.getCommentWorks());
						checklist.put("observacionesAuditoria", checkItem.getCommentReforms());
						checklist.put("observacionesSAC", checkItem.getCommentSAC());
						checklist.put("observaciones", checkItem.getCommentSAC());
						checklist.put("voBoObra", createJsonAccessDate(checkItem.getAnswerWorks()));
						checklist.put("voBoRefEqu", createJsonAccessDate(checkItem.getAnswerReforms()));
						checklist.put("TMVPersonalizacionVoBoRefEquEnum", checkItem.getAnswerReformsEnum());
						checklist.put("TMVPersonalizacionVoBoSACEnum", checkItem.getAnswerSacEnum());
						checklist.put("voBoSac", createJsonAccessDate(checkItem.getAnswerSAC()));
						
						fh.saveJson(checklist, JSON_TYPE_CUSTOMIZINGS);					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The item's own photos go first, then audit, then SAC, all saved as
				// JSON_TYPE_CUSTOMIZING_IMAGE.
				ArrayList<String> photos = checkItem.getLocalPhotos();
				for (int j = 0; j < photos.size(); j++){
					String photoFile = photos.get(j);
					JSONObject image = new JSONObject();
					try {
						// The personalizacionReforma code depends on both the photo set and the
						// item's kind. The three loops differ only in that code and in which list
						// they read.
						image.put("personalizacionReforma", checkItem.isReformItem() ? 6 : 4);
						image.put("recid", checkItem.getQuestionRecId());
						image.put("fileName", fh.extractImageFilename(photoFile));
						image.put("fileType", "jpg");
						image.put("username", username);
						image.put("password", password);
						image.put("imageDescription", fh.readTxtFile(fh.createTxtFileName(photoFile)));
						String b64String = fh.createBase64String(photoFile);
						image.put("base64", b64String);
						fh.saveJson(image, JSON_TYPE_CUSTOMIZING_IMAGE);
					} catch (JSONException e) {
						TMprint.writeErrorToFile(context, e);
					}
				}

				/////// AUDIT IMAGE /////////
				
				ArrayList<String> localPhotosAudit = checkItem.getLocalPhotosAudit();
				for (int j = 0; j < localPhotosAudit.size(); j++){
					String photoFile = localPhotosAudit.get(j);
					JSONObject image = new JSONObject();
					try {
						image.put("personalizacionReforma", checkItem.isReformItem() ? 5 : 3); // 5 Reform Audit, 3 check item audit 
						image.put("recid", checkItem.getQuestionRecId());
						image.put("fileName", fh.extractImageFilename(photoFile));
						image.put("fileType", "jpg");
						image.put("username", username);
						image.put("password", password);
						image.put("imageDescription", fh.readTxtFile(fh.createTxtFileName(photoFile)));
						String b64String = fh.createBase64String(photoFile);
						image.put("base64", b64String);
						fh.saveJson(image, JSON_TYPE_CUSTOMIZING_IMAGE);
					} catch (JSONException e) {
						TMprint.writeErrorToFile(context, e);
					}
				}
				
				/////// SAC IMAGE /////////
				
				ArrayList<String> localPhotosSac = checkItem.getLocalPhotosSac();
				for (int j = 0; j < localPhotosSac.size(); j++){
					String photoFile = localPhotosSac.get(j);
					JSONObject image = new JSONObject();
					try {
						image.put("personalizacionReforma", checkItem.isReformItem() ? 60 : 50); // 50 check item SAC 60 reform SAC 
						image.put("recid", checkItem.getQuestionRecId());
						image.put("fileName", fh.extractImageFilename(photoFile));
						image.put("fileType", "jpg");
						image.put("username", username);
						image.put("password", password);
						image.put("imageDescription", fh.readTxtFile(fh.createTxtFileName(photoFile)));
						String b64String = fh.createBase64String(photoFile);
						image.put("base64", b64String);
						fh.saveJson(image, JSON_TYPE_CUSTOMIZING_IMAGE);
					} catch (JSONException e) {
						TMprint.writeErrorToFile(context, e);
					}
				}

			}
		}
	}
	
	/**
	 * Splits the single cleaning record at index 0 of the array into three CleaningItems, one per
	 * cleaning stage, in stage order. The loop index picks each stage's keys, so i = 1 reads
	 * "SCLLimpieza3Enum", "SCLLimpieza3Notas", "idFicheros3" and "idLocalPhotosB". Shared fields
	 * (the ids, "idFicheros5" and the SCL reception values) are copied into every item, so one
	 * item is enough for createJsonWithOneCleaningItemData to write them back. Further array
	 * entries are ignored, and an empty array or a missing key returns null.
	 */
	public ArrayList<CleaningItem>  extractCleaningsJson(String jsonStr) {
		if (jsonStr == null) return null;
		ArrayList<CleaningItem> items = new ArrayList<CleaningItem>();
		
		try {
			JSONArray values = new JSONArray(jsonStr);
			JSONObject json = values.getJSONObject(0);
			for (int i = 0; i < 3; i++){
				// These three values are the same on every pass, because they come from the one
				// shared object.
				long productId = json.getLong("IdProducto");
				long recId = json.getLong("recid");
				long recVersion = json.getLong("recversion");
				
				// Values to set
				String question = "";
				String labelAnswer = "";
				String labelLog = "";
				String labelFiles = "";
				String labelLocalFiles = "";
				switch (i){
					case 0:
						question = "Tras incidencias de obra";
						labelAnswer = "SCLLimpieza2Enum";
						labelLog = "SCLLimpieza2Notas";
						labelFiles = "idFicheros";
						labelLocalFiles = "idLocalPhotosA";
						break;
					case 1:
						question = "Tras incidencias de SAC";
						labelAnswer = "SCLLimpieza3Enum";
						labelLog = "SCLLimpieza3Notas";
						labelFiles = "idFicheros3";
						labelLocalFiles = "idLocalPhotosB";
						break;
					case 2:
						question = "Preparación entrega (SAC)";
						labelAnswer = "SCLLimpieza4Enum";
						labelLog = "SCLLimpieza4Notas";
						labelFiles = "idFicheros4";
						labelLocalFiles = "idLocalPhotosC";
						break;
				}
				
				int answer = json.getInt(labelAnswer);
				String log = json.getString(labelLog);
				
				JSONArray filesId = json.getJSONArray(labelFiles);
				ArrayList<Long> fId = new ArrayList<Long>();
				for (int j = 0; j < filesId.length(); j++){
					Long id = new Long(filesId.getLong(j));
					fId.add(id);
				}
				
				JSONArray localPhotosId = json.optJSONArray(labelLocalFiles);
				ArrayList<String> localFid = new ArrayList<String>();
				if (localPhotosId != null){
					for (int j = 0; j < localPhotosId.length(); j++){
						String localId = localPhotosId.getString(j);
						localFid.add(localId);
					}
				}
				
				JSONArray f5 = json.getJSONArray("idFicheros5");
				// "idFicheros5" is kept as its JSON text rather than parsed, and is parsed again
				// only when written back.
				String idFicheros5 = f5.toString();
				int SCLAuditadoRespuestaEnum = json.getInt("SCLAuditadoRespuestaEnum");
				int SCLRecepcionadoIndividualEnum = json.getInt("SCLRecepcionadoIndividualEnum");
				int SCLTieneIncidenciasEnum = json.getInt("SCLTieneIncidenciasEnum");
				String SCLEstado = json.getString("SCLEstado");
				String SCLAuditadoRespuestaNotas = json.getString("SCLAuditadoRespuestaNotas");

				CleaningItem item = new CleaningItem(fId, localFid, question, log, answer, productId, recId, recVersion,
						idFicheros5, SCLAuditadoRespuestaEnum, SCLRecepcionadoIndividualEnum,
						SCLTieneIncidenciasEnum, SCLEstado, SCLAuditadoRespuestaNotas);
				
				JSONArray documentsToDelete = json.optJSONArray("deletedDocuments");
				if (documentsToDelete != null){
					ArrayList<String> toDelete = new ArrayList<String>();
					for (int j = 0; j < documentsToDelete.length(); j++){
						toDelete.add(documentsToDelete.getString(j));
					}
					item.setDocumentsToDelete(toDelete);
				} else {
					item.setDocumentsToDelete(null);	
				}
				
				items.add(item);
			}
			
		} catch (JSONException e) {
			return null;
		}
		
		return(items);
	}
	
	/**
	 * Does the same as one pass of extractCleaningsJson, for a single stage. For a cleaningType
	 * outside 0 to 2 the labels stay empty, the required lookups throw JSONException, and the
	 * method returns null.
	 */
	public CleaningItem extractOneCleaningTypeJson(String jsonStr, int cleaningType) {
		if (jsonStr == null) return null;
		CleaningItem item;
		
		try {
			JSONArray values = new JSONArray(jsonStr);
			JSONObject json = values.getJSONObject(0);
			long productId = json.getLong("IdProducto");
			long recId = json.getLong("recid");
			long recVersion = json.getLong("recversion");

			// Values to set
			String question = "";
			String labelAnswer = "";
			String labelLog = "";
			String labelFiles = "";
			String labelLocalFiles = "";
			switch (cleaningType){
				case 0:
					question = "Tras incidencias de obra";
					labelAnswer = "SCLLimpieza2Enum";
					labelLog = "SCLLimpieza2Notas";
					labelFiles = "idFicheros";
					labelLocalFiles = "idLocalPhotosA";
					break;
				case 1:
					question = "Tras incidencias de SAC";
					labelAnswer = "SCLLimpieza3Enum";
					labelLog = "SCLLimpieza3Notas";
					labelFiles = "idFicheros3";
					labelLocalFiles = "idLocalPhotosB";
					break;
				case 2:
					question = "Preparación entrega (SAC)";
					labelAnswer = "SCLLimpieza4Enum";
					labelLog = "SCLLimpieza4Notas";
					labelFiles = "idFicheros4";
					labelLocalFiles = "idLocalPhotosC";
					break;
				default:
					break;
			}
			
			int answer = json.getInt(labelAnswer);
			String log = json.getString(labelLog);
			
			JSONArray filesId = json.getJSONArray(labelFiles);
			ArrayList<Long> fId = new ArrayList<Long>();
			for (int j = 0; j < filesId.length(); j++){
				Long id = new Long(filesId.getLong(j));
				fId.add(id);
			}
			
			JSONArray localPhotosId = json.optJSONArray(labelLocalFiles);
			ArrayList<String> localFid = new ArrayList<String>();
			if (localPhotosId != null){
				for (int j = 0; j < localPhotosId.length(); j++){
					String localId = localPhotosId.getString(j);
					localFid.add(localId);
				}
			}
			
			JSONArray f5 = json.getJSONArray("idFicheros5");
			String idFicheros5 = f5.toString();
			int SCLAuditadoRespuestaEnum = json.getInt("SCLAuditadoRespuestaEnum");
			int SCLRecepcionadoIndividualEnum = json.getInt("SCLRecepcionadoIndividualEnum");
			int SCLTieneIncidenciasEnum = json.getInt("SCLTieneIncidenciasEnum");
			String SCLEstado = json.getString("SCLEstado");
			String SCLAuditadoRespuestaNotas = json.getString("SCLAuditadoRespuestaNotas");

			item = new CleaningItem(fId, localFid, question, log, answer, productId, recId, recVersion,
					idFicheros5, SCLAuditadoRespuestaEnum, SCLRecepcionadoIndividualEnum,
					SCLTieneIncidenciasEnum, SCLEstado, SCLAuditadoRespuestaNotas);
			
			JSONArray documentsToDelete = json.optJSONArray("deletedDocuments");
			if (documentsToDelete != null){
				ArrayList<String> toDelete = new ArrayList<String>();
				for (int j = 0; j < documentsToDelete.length(); j++){
					toDelete.add(documentsToDelete.getString(j));
				}
				item.setDocumentsToDelete(toDelete);
			} else {
				item.setDocumentsToDelete(null);	
			}
			
			return item;
			
		} catch (JSONException e) {
			return null;
		}
		
	}

	/**
	 * Writes one stage of a cleaning item, plus the shared record fields, into a one-element array
	 * that extractOneCleaningTypeJson can read back with the same cleaningType. Only that stage's
	 * keys are present, so extractCleaningsJson, which needs all three stages, cannot parse the
	 * result. Returns null if "idFicheros5" is not valid JSON array text or if a put fails.
	 */
	public String createJsonWithOneCleaningItemData(CleaningItem item, int cleaningType) {
		try {
			JSONObject json = new JSONObject();
			json.put("recversion", item.getRecVersion());
			json.put("recid", item.getRecId());
			json.put("IdProducto", item.getProductId());

			// Values to set
			String question = "";
			String labelAnswer = "";
			String labelLog = "";
			String labelFiles = "";
			String labelLocalFiles = "";
			String labelAddToLog = "";
			switch (cleaningType){
				case 0:
					question = "Tras incidencias de obra";
					labelAnswer = "SCLLimpieza2Enum";
					labelLog = "SCLLimpieza2Notas";
					labelFiles = "idFicheros";
					labelLocalFiles = "idLocalPhotosA";
					labelAddToLog = "addToLogA";
					break;
				case 1:
					question = "Tras incidencias de SAC";
					labelAnswer = "SCLLimpieza3Enum";
					labelLog = "SCLLimpieza3Notas";
					labelFiles = "idFicheros3";
					labelLocalFiles = "idLocalPhotosB";
					labelAddToLog = "addToLogB";
					break;
				case 2:
					question = "Preparación entrega (SAC)";
					labelAnswer = "SCLLimpieza4Enum";
					labelLog = "SCLLimpieza4Notas";
					labelFiles = "idFicheros4";
					labelLocalFiles = "idLocalPhotosC";
					labelAddToLog = "addToLogC";
					break;
				default:
					break;
			}
			
			// No reader in this class reads "question" back.
			json.put("question", question);
			json.put(labelAnswer, item.getAnswer());
			json.put(labelLog, item.getLog());
			json.put(labelAddToLog, item.getAddToLog());
			
			JSONArray imageList = new JSONArray();
			for (int i = 0; i < item.getFilesId().size(); i++){
				imageList.put(item.getFilesId().get(i));
			}
			json.put(labelFiles, imageList);
			
			JSONArray localPhotoList = new JSONArray();
			for (int i = 0; i < item.getLocalPhotos().size(); i++){
				localPhotoList.put(item.getLocalPhotos().get(i));
			}
			json.put(labelLocalFiles, localPhotoList);
			
			JSONArray documentsToDelete = new JSONArray();
			if (item.getDocumentsToDelete() != null){
				for (int i = 0; i < item.getDocumentsToDelete().size(); i++) {
					documentsToDelete.put(item.getDocumentsToDelete().get(i));
				}
			}
			json.put("deletedDocuments", documentsToDelete);
			String idFicheros5 = item.getIdFicheros5();
			JSONArray f5 = new JSONArray(idFicheros5);
			json.put("idFicheros5", f5);
			json.put("SCLAuditadoRespuestaEnum", item.getSCLAuditadoRespuestaEnum());
			json.put("SCLRecepcionadoIndividualEnum", item.getSCLRecepcionadoIndividualEnum());
			json.put("SCLTieneIncidenciasEnum", item.getSCLTieneIncidenciasEnum());
			json.put("SCLEstado", item.getSCLEstado());
			json.put("SCLAuditadoRespuestaNotas", item.getSCLAuditadoRespuestaNotas());
			
			JSONArray array = new JSONArray();
			array.put(json);
						
			return array.toString();
			
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
			return null;
		}        
	}

	/**
	 * Merges the three stage items back into one record object, with each stage under its own
	 * keys. allItems must be non-empty and in stage order. Index 0 supplies recversion, recid,
	 * IdProducto and the shared SCL and idFicheros5 values, and get(0) on an empty list throws an
	 * uncaught IndexOutOfBoundsException. Deleted document ids from all stages are pooled into one
	 * array, the credentials are included, and a JSONException returns null.
	 */
	public JSONObject createJsonWithAllCleaningItems(ArrayList<CleaningItem> allItems,
			String user, String password) {
		JSONObject json = new JSONObject();
		try {
			JSONArray documentsToDelete = new JSONArray();
			
			for (int i = 0; i < allItems.size(); i++){
				String labelAnswer = "";
				String labelLog = "";
				String labelFiles = "";
				String labelLocalFiles = "";
				String labelAddToLog = "";
				
				switch (i){
					case 0:
						labelAnswer = "SCLLimpieza2Enum";
						labelLog = "SCLLimpieza2Notas";
						labelFiles = "idFicheros";
						labelLocalFiles = "idLocalPhotosA";
						labelAddToLog = "addToLogA";
						break;
					case 1:
						labelAnswer = "SCLLimpieza3Enum";
						labelLog = "SCLLimpieza3Notas";
						labelFiles = "idFicheros3";
						labelLocalFiles = "idLocalPhotosB";
						labelAddToLog = "addToLogB";
						break;
					case 2:
						labelAnswer = "SCLLimpieza4Enum";
						labelLog = "SCLLimpieza4Notas";
						labelFiles = "idFicheros4";
						labelLocalFiles = "idLocalPhotosC";
						labelAddToLog = "addToLogC";
						break;
					default:
						break;
				}
				CleaningItem item = allItems.get(i);
				if (i == 0){
					json.put("recversion", item.getRecVersion());
					json.put("recid", item.getRecId());
					json.put("IdProducto", item.getProductId());
				}
				json.put(labelAnswer, item.getAnswer());
				json.put(labelLog, item.getLog());
				json.put(labelAddToLog, item.getAddToLog());
				
				JSONArray imageList = new JSONArray();
				for (int j = 0; j < item.getFilesId().size(); j++){
					imageList.put(item.getFilesId().get(j));
				}
				json.put(labelFiles, imageList);
				
				JSONArray localPhotoList = new JSONArray();
				for (int j = 0; j < item.getLocalPhotos().size(); j++){
					localPhotoList.put(item.getLocalPhotos().get(j));
				}
				json.put(labelLocalFiles, localPhotoList);
				
				if (item.getDocumentsToDelete() != null) {
					for (int j = 0; j < item.getDocumentsToDelete().size(); j++) {
						documentsToDelete.put(item.getDocumentsToDelete().get(j));
					}
				}				
			}
			
			json.put("deletedDocuments", documentsToDelete);
			json.put("username", user);
			json.put("password", password);
			
			// The shared reception fields come from the first item only; values changed on the
			// other two items are not written.
			CleaningItem item = allItems.get(0);
			String idFicheros5 = item.getIdFicheros5();
			JSONArray f5 = new JSONArray(idFicheros5);
			json.put("idFicheros5", f5);
			json.put("SCLAuditadoRespuestaEnum", item.getSCLAuditadoRespuestaEnum());
			json.put("SCLRecepcionadoIndividualEnum", item.getSCLRecepcionadoIndividualEnum());
			json.put("SCLTieneIncidenciasEnum", item.getSCLTieneIncidenciasEnum());
			json.put("SCLEstado", item.getSCLEstado());
			json.put("SCLAuditadoRespuestaNotas", item.getSCLAuditadoRespuestaNotas());
			
			return json;
			
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
			return null;
		}        
	}

	/**
	 * Wraps the combined record in a one-element array, the shape that extractCleaningsJson reads
	 * through getJSONObject(0). Returns the empty string if the record could not be built. The
	 * stored record includes the credentials, because the combined builder adds them.
	 */
	public String updateLocalCleaningJson(ArrayList<CleaningItem> allItems,
			String user, String password) {
		JSONObject json = createJsonWithAllCleaningItems(allItems, user, password);
		if (json == null) return "";
	
		JSONArray array = new JSONArray();		
		array.put(json);
		String jsonStr = array.toString();
		
		return jsonStr;
	}


	/**
	 * Saves the combined cleaning record as one payload, skipping it if it could not be built,
	 * then saves one image payload per local photo of each stage. personalizacionReforma is 12 +
	 * i, so stages 0, 1 and 2 give 12, 13 and 14, which ties the code to the item's position in
	 * allItems. Photos are packaged on every call; no uploaded flag is kept.
	 */
	public void createAllCleaningJsonsToUpload(ArrayList<CleaningItem> allItems,
			String username, String password) {
		TMFileHandler fh = new TMFileHandler(context);
		
		JSONObject json = createJsonWithAllCleaningItems(allItems, username, password);
		if (json != null){
			fh.saveJson(json, JSON_TYPE_CLEANINGS);
		}		

		for (int i = 0; i < allItems.size(); i++){			
			CleaningItem item = allItems.get(i);
			ArrayList<String> photos = item.getLocalPhotos();
			for (int j = 0; j < photos.size(); j++){
				String photoFile = photos.get(j);
				JSONObject image = new JSONObject();
				try {
					image.put("personalizacionReforma", 12 + i);
					image.put("recid", item.getRecId());
					image.put("fileName", fh.extractImageFilename(photoFile));
					image.put("fileType", "jpg");
					image.put("username", username);
					image.put("password", password);
					image.put("imageDescription", fh.readTxtFile(fh.createTxtFileName(photoFile)));
					String b64String = fh.createBase64String(photoFile);
					image.put("base64", b64String);
					fh.saveJson(image, JSON_TYPE_CLEANING_IMAGE);
				} catch (JSONException e) {
					TMprint.writeErrorToFile(context, e);
				}
			}
		}
	}

	/**
	 * Reads the reception record at index 0 of the array. Besides the reception fields, it keeps
	 * the cleaning stage values, and the stage file id arrays as raw JSON text, so
	 * updateLocalReceptionJson and createAllReceptionJsonsToUpload can write the whole record
	 * back. Name, getOrcId value and type come from product, not from the JSON. An absent
	 * "deletedDocuments" becomes an empty list; any other missing required key returns null.
	 */
	public ReceptionItem extractReceptionJson(String jsonStr, Product product) {
		if (jsonStr == null) return null;
		
		try {
			JSONObject json = new JSONArray(jsonStr).getJSONObject(0);
			long recId = json.getLong("recid");
			long recVersion = json.getLong("recversion");
			int answer = json.getInt("SCLAuditadoRespuestaEnum");
			int receptioned = json.getInt("SCLRecepcionadoIndividualEnum");
			int hasIncidences = json.getInt("SCLTieneIncidenciasEnum");
			String state = json.getString("SCLEstado");
			String log = json.getString("SCLAuditadoRespuestaNotas");
			
			// The reception's own server files are the "idFicheros5" set, and its local photos use
			// the D suffix.
			JSONArray filesId = json.getJSONArray("idFicheros5");
			ArrayList<Long> fId = new ArrayList<Long>();
			for (int j = 0; j < filesId.length(); j++){
				Long id = new Long(filesId.getLong(j));
				fId.add(id);
			}
			
			JSONArray localPhotosId = json.optJSONArray("idLocalPhotosD");
			ArrayList<String> localFid = new ArrayList<String>();
			if (localPhotosId != null){
				for (int j = 0; j < localPhotosId.length(); j++){
					String localId = localPhotosId.getString(j);
					localFid.add(localId);
				}
			}

			JSONArray documentsToDelete = json.optJSONArray("deletedDocuments");
			ArrayList<String> toDelete = new ArrayList<String>();
			if (documentsToDelete != null){
				for (int j = 0; j < documentsToDelete.length(); j++){
					toDelete.add(documentsToDelete.getString(j));
				}
			}

			int SCLLimpieza2Enum = json.getInt("SCLLimpieza2Enum");
			int SCLLimpieza3Enum = json.getInt("SCLLimpieza3Enum");
			int SCLLimpieza4Enum = json.getInt("SCLLimpieza4Enum");

			String SCLLimpieza2Notas = json.getString("SCLLimpieza2Notas");
			String SCLLimpieza3Notas = json.getString("SCLLimpieza3Notas");
			String SCLLimpieza4Notas = json.getString("SCLLimpieza4Notas");

			JSONArray idf = json.getJSONArray("idFicheros");
			String idFicheros = idf.toString();
			JSONArray idf3 = json.getJSONArray("idFicheros3");
			String idFicheros3 = idf3.toString();
			JSONArray idf4 = json.getJSONArray("idFicheros4");
			String idFicheros4 = idf4.toString();

			ReceptionItem item = new ReceptionItem(fId, localFid, product.getName(), log, 
					"", answer, receptioned, hasIncidences, state, false,
					product.getOrcId(), product.getProductType(), recId, recVersion,
					toDelete, SCLLimpieza2Enum, SCLLimpieza3Enum, SCLLimpieza4Enum,
					SCLLimpieza2Notas, SCLLimpieza3Notas, SCLLimpieza4Notas,
					idFicheros, idFicheros3, idFicheros4);
			
			return item;
			
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Serializes the reception record into the one-element array that extractReceptionJson reads.
	 * The cleaning stage fields are written too, because that reader requires them through getInt
	 * and getJSONArray; without them the stored copy could not be read. Returns the empty string
	 * on a JSONException.
	 */
	public String updateLocalReceptionJson(ReceptionItem item){
		
		JSONArray array = new JSONArray();
		String jsonStr = "";
		try {

				JSONObject json = new JSONObject();

				json.put("IdProducto", item.getProductId());
				json.put("recid", item.getRecId());
				json.put("recversion", item.getRecVersion());

				json.put("SCLAuditadoRespuestaEnum", item.getAnswer());
				json.put("SCLRecepcionadoIndividualEnum", item.getReceptioned());
				json.put("SCLTieneIncidenciasEnum", item.getHasIncidences());
				json.put("SCLEstado", item.getState());
				json.put("SCLAuditadoRespuestaNotas", item.getLog());

				JSONArray imageList = new JSONArray();
				for (int j = 0; j < item.getFilesId().size(); j++){
					imageList.put(item.getFilesId().get(j));
				}
				json.put("idFicheros5", imageList);
				
				JSONArray localPhotoList = new JSONArray();
				for (int j = 0; j < item.getLocalPhotos().size(); j++){
					localPhotoList.put(item.getLocalPhotos().get(j));
				}
				json.put("idLocalPhotosD", localPhotoList);
				
				JSONArray documentsToDelete = new JSONArray();
				if (item.getDocumentsToDelete() != null) {
					for (int j = 0; j < item.getDocumentsToDelete().size(); j++) {
						documentsToDelete.put(item.getDocumentsToDelete().get(j));
					}
				}
				json.put("deletedDocuments", documentsToDelete);
				
				json.put("SCLLimpieza2Enum", item.getSCLLimpieza2Enum());
				json.put("SCLLimpieza3Enum", item.getSCLLimpieza3Enum());
				json.put("SCLLimpieza4Enum", item.getSCLLimpieza4Enum());
				
				json.put("SCLLimpieza2Notas", item.getSCLLimpieza2Notas());
				json.put("SCLLimpieza3Notas", item.getSCLLimpieza3Notas());
				json.put("SCLLimpieza4Notas", item.getSCLLimpieza4Notas());

				// The stage id lists are stored as JSON text in the item, and each must parse as
				// an array or the whole method fails.
				JSONArray idf = new JSONArray(item.getIdFicheros());
				json.put("idFicheros", idf);

				JSONArray idf3 = new JSONArray(item.getIdFicheros3());
				json.put("idFicheros3", idf3);

				JSONArray idf4 = new JSONArray(item.getIdFicheros4());
				json.put("idFicheros4", idf4);

				array.put(json);

			jsonStr = array.toString();

		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
		return jsonStr;
	}

	/**
	 * Saves one data payload per modified reception under JSON_TYPE_CLEANINGS, the same type the
	 * combined cleaning record uses. It then saves one image payload per local photo of every
	 * item, modified or not. The data payload lists local photos under "idLocalPhotos", not the
	 * "idLocalPhotosD" key of the local copy, and adds the credentials.
	 */
	public void createAllReceptionJsonsToUpload(ArrayList<ReceptionItem> items,
			String userName, String pass) {
		TMFileHandler fh = new TMFileHandler(context);
		
		for (int i = 0; i < items.size(); i++){
			ReceptionItem item = items.get(i);
			if (item.isDetailModified()){
				JSONObject json = new JSONObject();
				try {

				json.put("IdProducto", item.getProductId());
				json.put("recid", item.getRecId());
				json.put("recversion", item.getRecVersion());

				json.put("SCLAuditadoRespuestaEnum", item.getAnswer());
				json.put("SCLRecepcionadoIndividualEnum", item.getReceptioned());
				json.put("SCLTieneIncidenciasEnum", item.getHasIncidences());
				json.put("SCLEstado", item.getState());
				json.put("SCLAuditadoRespuestaNotas", item.getLog());

				JSONArray imageList = new JSONArray();
				for (int j = 0; j < item.getFilesId().size(); j++){
					imageList.put(item.getFilesId().get(j));
				}
				json.put("idFicheros5", imageList);
				
				JSONArray localPhotoList = new JSONArray();
				for (int j = 0; j < item.getLocalPhotos().size(); j++){
					localPhotoList.put(item.getLocalPhotos().get(j));
				}
				json.put("idLocalPhotos", localPhotoList);
				
				JSONArray documentsToDelete = new JSONArray();
				if (item.getDocumentsToDelete() != null) {
					for (int j = 0; j < item.getDocumentsToDelete().size(); j++) {
						documentsToDelete.put(item.getDocumentsToDelete().get(j));
					}
				}
				json.put("deletedDocuments", documentsToDelete);
				
				json.put("username", userName);
				json.put("password", pass);
				

				json.put("SCLLimpieza2Enum", item.getSCLLimpieza2Enum());
				json.put("SCLLimpieza3Enum", item.getSCLLimpieza3Enum());
				json.put("SCLLimpieza4Enum", item.getSCLLimpieza4Enum());
				
				json.put("SCLLimpieza2Notas", item.getSCLLimpieza2Notas());
				json.put("SCLLimpieza3Notas", item.getSCLLimpieza3Notas());
				json.put("SCLLimpieza4Notas", item.getSCLLimpieza4Notas());

				JSONArray idf = new JSONArray(item.getIdFicheros());
				json.put("idFicheros", idf);

				JSONArray idf3 = new JSONArray(item.getIdFicheros3());
				json.put("idFicheros3", idf3);

				JSONArray idf4 = new JSONArray(item.getIdFicheros4());
				json.put("idFicheros4", idf4);
				
				fh.saveJson(json, JSON_TYPE_CLEANINGS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		/////// IMAGE /////////
		for (int i = 0; i < items.size(); i++){			
			ReceptionItem item = items.get(i);
			ArrayList<String> photos = item.getLocalPhotos();
			for (int j = 0; j < photos.size(); j++){
				String photoFile = photos.get(j);
				JSONObject image = new JSONObject();
				try {
					// Reception photos use the fixed personalizacionReforma value 20 and are saved
					// as cleaning images.
					image.put("personalizacionReforma", 20);
					image.put("recid", item.getRecId());
					image.put("fileName", fh.extractImageFilename(photoFile));
					image.put("fileType", "jpg");
					image.put("username", userName);
					image.put("password", pass);
					image.put("imageDescription", fh.readTxtFile(fh.createTxtFileName(photoFile)));
					String b64String = fh.createBase64String(photoFile);
					image.put("base64", b64String);
					fh.saveJson(image, JSON_TYPE_CLEANING_IMAGE);
				} catch (JSONException e) {
					TMprint.writeErrorToFile(context, e);
				}
			}
		}		
	}

}
