package com.alsara.tm.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.alsara.tm.utils.TMprint;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMFileHandler {
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param ctx
	 */
	public TMFileHandler(Context ctx) {
		context = ctx;
	}

	/**
	 * createTxtFileName creates the name for the txt file to be generated from an image.
	 * 
	 * @param imagePath
	 * @return
	 */
	public String createTxtFileName(String imagePath) {
		String fileName = extractImageFilename(imagePath);
		return fileName + ".txt";
	}
	
	public String extractImageFilename(String imagePath)
	{
		String fileName = "";
		
		//primero borrar del imagePath hasta el '/'
		int ini = imagePath.indexOf("/JPEG_");
		int end = imagePath.indexOf(".jpg"); 
		// The path must contain "/JPEG_" and ".jpg"; for example, "/a/JPEG_42.jpg" gives
		// "JPEG_42". Without "/JPEG_", ini is -1 and the result starts at index 0. Without ".jpg",
		// substring throws StringIndexOutOfBoundsException.
		fileName += imagePath.substring(ini + 1, end);
		
		return fileName;
	}

	/**
	 * readTxtFile reads a file from internal memory and returns its String contents
	 * @param path
	 * @return
	 */
	public String readTxtFile(String path) {
		StringBuffer txt = new StringBuffer("");
		try {
			// path is a plain name inside the app's files directory; openFileInput rejects names
			// that contain a path separator.
			FileInputStream txtFis = context.openFileInput(path);
			InputStreamReader isr = new InputStreamReader(txtFis);
			BufferedReader buffreader = new BufferedReader(isr);
			String readString = buffreader.readLine();
			while (readString != null) {
				// Lines are joined without separators, so line breaks in the file are lost.
				txt.append(readString);
				readString = buffreader.readLine();
			}
			buffreader.close();
		} catch (IOException e) {
			TMprint.writeErrorToFile(context, e);
			// A missing file and an empty file both give "".
			return "";
		}
		return txt.toString();
	}

	/**
	 * writeTxtFile writes a String to a specific file in the internal memory
	 * @param path
	 * @param text
	 */
	public void writeTxtFile(String path, String text) {
		try {
			FileOutputStream outputStream;
			// MODE_PRIVATE replaces an existing file of the same name. Failures are only logged,
			// never reported to the caller.
			outputStream = context.openFileOutput(path, Context.MODE_PRIVATE);
			outputStream.write(text.getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
			TMprint.writeErrorToFile(context, e);
		} catch (IOException e) {
			TMprint.writeErrorToFile(context, e);
		}
	}

	/**
	 * createBase64String gets the Bitmap, corrects its orientation and transforms it into a base64 JPEG string
	 * @param imagePath
	 * @return the base64 string, or an empty string if the image file is not found
	 */
	public String createBase64String(String imagePath) {
		// Unlike the txt methods, this method treats imagePath as an absolute file path.
		File file = new File(imagePath);
		FileInputStream fis;
		String imgcodestr = "";
		try {
			fis = new FileInputStream(file);
			Bitmap provisionalBitmap = BitmapFactory.decodeStream(fis);
			ImageHandler ih = new ImageHandler();
			Bitmap bitmap = ih.correctOrientation(context, provisionalBitmap, imagePath);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The image is recompressed as JPEG at quality 80, and Base64.DEFAULT inserts line
			// breaks into the output.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			imgcodestr = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
			fis.close();
		} catch (IOException e1) {
			TMprint.writeErrorToFile(context, e1);
		}
		return imgcodestr;
	}
	
	/**
	 * saveJson saves a JSON object in a new file of the given type
	 * 
	 * @param json
	 * @param type
	 * @return the name of the file actually save
	 */
	public String saveJson(JSONObject json, int type) {
		// Types 1, 8, 10 and 11 are the image JSONs, matching their prefixes in
		// createJsonFileName. Before one is saved, any stored image JSON of any of these four
		// kinds with the same "fileName" is deleted. Type 12 is not deduplicated. This runs before
		// the new file is written, so it never deletes the file being saved.
		if(type == JsonHandler.JSON_TYPE_IMAGE || type == JsonHandler.JSON_TYPE_CLEANING_IMAGE || type == JsonHandler.JSON_TYPE_CUSTOMIZING_IMAGE || type == JsonHandler.JSON_TYPE_INCIDENCE_IMAGE)	//if we save an image
		{
			//check if our JSON variable has a "fileName" value
			//  - if it has a value, we look in the files directory for another stored image JSON
			//			with the same "fileName" and delete it, so only the new one is kept
			String[] files = context.getFilesDir().list();
			for(String actualFile : files)
			{
				if(actualFile.contains("JSON_IMAGE_") || actualFile.contains("JSON_CLEAN_IMAGE_") || actualFile.contains("JSON_CUST_IMAGE_") || actualFile.contains("JSON_INC_IMAGE_"))
				{
					String imageStoredString = readTxtFile(actualFile);
					JSONObject imageStoredJson;
					try {
						imageStoredJson = new JSONObject(imageStoredString);
						if(imageStoredJson.has("fileName") && json.has("fileName"))
						{
							if(json.getString("fileName").equals(imageStoredJson.getString("fileName")))
							{
								deleteFile(actualFile);
							}
						}
					} catch (Exception e)
					{
						TMprint.writeErrorToFile(context, e);
					}
				}
				
			}
		}
		String path = createJsonFileName(type);
		String text = json.toString();
		writeTxtFile(path, text);
		return path;
	}
	
	public void deleteFile(String fileName)
	{
		File dirFile = context.getFilesDir();
		File file = new File(dirFile, fileName);
		boolean deleted = file.delete();
		// delete returns false for a file that does not exist, and that result is only logged.
		TMprint.d(context, "TM", "deleted = " + deleted);
	}

	private String createJsonFileName(int type) {
		String path = "";
		// An unknown type leaves the prefix empty, so the name is only the timestamp.
		if (type == JsonHandler.JSON_TYPE_CHECKLIST) {
			path = "JSON_CHECKLIST_";
		} else if (type == JsonHandler.JSON_TYPE_IMAGE) {
			path = "JSON_IMAGE_";
		} else if (type == JsonHandler.JSON_TYPE_ACCESS) {
			path = "JSON_ACCESS_";
		} else if (type == JsonHandler.JSON_TYPE_LIST) {
			path = "JSON_LIST_";
		} else if (type == JsonHandler.JSON_TYPE_INCIDENCE) {
			path = "JSON_INCIDENCE_";
		} else if (type == JsonHandler.JSON_TYPE_INCIDENCE_PROVISIONAL_LISTNUMBER) {
			path = "PENDING_INCIDENCE_";
		} else if (type == JsonHandler.JSON_TYPE_REFORMS) {
			path = "JSON_REFORM_";
		}
		else if (type == JsonHandler.JSON_TYPE_CUSTOMIZINGS) {
			path = "JSON_CUSTOMIZING_";
		}
		else if (type == JsonHandler.JSON_TYPE_CUSTOMIZING_IMAGE) {
			path = "JSON_CUST_IMAGE_";
		}
		else if (type == JsonHandler.JSON_TYPE_CLEANINGS) {
			path = "JSON_CLEANING_";
		}
		else if (type == JsonHandler.JSON_TYPE_CLEANING_IMAGE) {
			path = "JSON_CLEAN_IMAGE_";
		}
		else if (type == JsonHandler.JSON_TYPE_INCIDENCE_IMAGE) {
			path = "JSON_INC_IMAGE_";
		}
		else if (type == JsonHandler.JSON_TYPE_INCIDENCE_IMAGE_PROVISIONAL_RECID) {
			path = "PENDING_INC_IMAGE_";
		}
		else if (type == JsonHandler.JSON_TYPE_DELETE_ACCESS) {
			path = "JSON_DELETE_ACCESS_";
		}
		String fullPath = "";
		SharedPreferencesHandler sp = new SharedPreferencesHandler(context);

		// A name is the prefix plus the current milliseconds. isThisANewPath compares only with
		// the last generated name, so a second save within the same millisecond loops until the
		// clock moves on. A name repeated from an earlier session is not detected.
		boolean repeat = true;
		while (repeat) {
			Date date = new Date();
			long dateLong = date.getTime();
			fullPath = path + dateLong;
			if (sp.isThisANewPath(fullPath)) {
				repeat = false;
				Log.d("TM", "correct path: " + fullPath);
			} else {
				Log.d("TM", "wrong path, need to repeat: " + fullPath);
			}
		}
		return fullPath;
	}
	
	//busca todos los ficheros del tipo PENDING_INCIDENCE
	//todos aquellos cuyo numero de lista en listSACIncidenciaDetalles sea el de la lista antigua, le cambia el numero y pasan a ser JSON
	public int rewriteIncidenceFiles(String listFileName, String newListNumberTxt)
	{

		long oldListNumber = 0;
		//leer fichero de lista y conseguir el número de lista
		String jsonStr = readTxtFile(listFileName);
		JSONObject incidenceListJsonObject;
		try {
			incidenceListJsonObject = new JSONObject(jsonStr);
			JSONArray listSACHRListasNumeroSinGrupo = incidenceListJsonObject.getJSONArray("listSACHRListasNumeroSinGrupo");
			JSONObject oneListJson = listSACHRListasNumeroSinGrupo.getJSONObject(0);
			// If the list file cannot be read or parsed, oldListNumber stays 0. Pending files
			// whose list number is 0 are then the ones matched.
			oldListNumber = oneListJson.getLong("numeroLista");
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
		
		// Throws NumberFormatException if newListNumberTxt is not a whole number.
		long newListNumber = Long.parseLong(newListNumberTxt);
		ArrayList<String> incidenceFiles = findFiles("PENDING_INCIDENCE");
		int rewrittedFiles = correctMatchingIncidenceFiles(incidenceFiles, oldListNumber, newListNumber);
		return rewrittedFiles;
	}
	

	private int correctMatchingIncidenceFiles(ArrayList<String> files, long oldListNumber,	long newListNumber)
	{
		int count = 0;
		for(int i = 0; i < files.size(); i++)
		{
			String file = files.get(i);
			String jsonStr = readTxtFile(file);
			JSONObject singleIncidenceJson;
			try {
				singleIncidenceJson = new JSONObject(jsonStr);
				JSONArray singleIncidenceNumberJson = singleIncidenceJson.getJSONArray("listSACIncidenciaDetalles");
				// Only the numeroLista of the first detail entry decides whether the file belongs
				// to the old list.
				JSONObject firstJson = singleIncidenceNumberJson.getJSONObject(0);
				long listNumber = firstJson.getLong("numeroLista");
			
				// A match is promoted from pending to sendable. PENDING_INCIDENCE_x becomes
				// JSON_INCIDENCE_x, which is type 5 becoming type 4.
				if(listNumber == oldListNumber)
				{
					//modificamos el texto
					String newText = modifyListNumberText(jsonStr, oldListNumber, newListNumber);
					//renombramos el fichero
					String newFileName = file.replace("PENDING", "JSON");
					//borramos el antiguo
					deleteFile(file);
					//escribimos el nuevo
					writeTxtFile(newFileName, newText);
					count++;
				}
			} catch (JSONException e) {
				TMprint.writeErrorToFile(context, e);
			}
		}
		return count;
	}
	
	private String modifyListNumberText(String jsonStr, long oldListNumber, long newListNumber)
	{
		// This is a text replacement that relies on the compact form JSONObject.toString
		// writes, with no space after the colon. Every occurrence is replaced; for example, old -3
		// and new 1520 turn "numeroLista":-3 into "numeroLista":1520, and leave "numeroLista":-35.
		String oldText = "\"numeroLista\":" + oldListNumber;
		String newText = "\"numeroLista\":" + newListNumber;
		return jsonStr.replaceAll(oldText + "(?!\\d)", newText);
	}
	
	public int rewriteIncidenceDocumentFiles(String incidenceFileName, long incidenceRecId)
	{

		long oldIncidenceRecId = 0;
		//leer fichero de incidencia y conseguir su recid
		String jsonStr = readTxtFile(incidenceFileName);
		JSONObject singleIncidenceJson;
		try {
			singleIncidenceJson = new JSONObject(jsonStr);
			JSONArray singleIncidenceNumberJson = singleIncidenceJson.getJSONArray("listSACIncidenciaDetalles");
			JSONObject firstJson = singleIncidenceNumberJson.getJSONObject(0);
			// On a read or parse failure, oldIncidenceRecId stays 0.
			oldIncidenceRecId = firstJson.getLong("recid");
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
			
		//recorremos uno a uno los pending y nos quedamos con los que sean del recid antiguo
		ArrayList<String> incidenceDocumentFiles = findFiles("PENDING_INC_IMAGE");
		int rewrittedFiles = correctMatchingIncidenceDocumentFiles(incidenceDocumentFiles, oldIncidenceRecId, incidenceRecId);
		return rewrittedFiles;
	}
	

	private int correctMatchingIncidenceDocumentFiles(ArrayList<String> files, long oldIncidenceRecId,	long newIncidenceRecId)
	{
		int count = 0;
		for(int i = 0; i < files.size(); i++)
		{
			String file = files.get(i);
			String jsonStr = readTxtFile(file);
			JSONObject singleIncidenceDocumentJson;
			try {
				singleIncidenceDocumentJson = new JSONObject(jsonStr);
				// Document files keep recid at the top level. Incidence files keep it in the first
				// listSACIncidenciaDetalles entry.
				long recId = singleIncidenceDocumentJson.getLong("recid");
			
				// A match is promoted from pending to sendable. PENDING_INC_IMAGE_x becomes
				// JSON_INC_IMAGE_x, which is type 12 becoming type 11.
				if(recId == oldIncidenceRecId)
				{
					//modificamos el texto
					String newText = modifyIncidenceDocumentNumberText(jsonStr, oldIncidenceRecId, newIncidenceRecId);
					//renombramos el fichero
					String newFileName = file.replace("PENDING", "JSON");
					//borramos el antiguo
					deleteFile(file);
					//escribimos el nuevo
					writeTxtFile(newFileName, newText);
					count++;
				}
			} catch (JSONException e) {
				TMprint.writeErrorToFile(context, e);
			}
		}
		return count;
	}
	
	private String modifyIncidenceDocumentNumberText(String jsonStr, long oldIncidenceRecId, long newIncidenceRecId)
	{
		String oldText = "\"recid\":" + oldIncidenceRecId;
		String newText = "\"recid\":" + newIncidenceRecId;
		return jsonStr.replaceAll(oldText + "(?!\\d)", newText);
	}
	
	private ArrayList<String> findFiles(String type)
	{
		//list files
		File fileDir = context.getFilesDir();
		String[] files = fileDir.list();
		ArrayList<String> selectedFiles = new ArrayList<String>();
		for(int i=0; i<files.length; i++)
		{
			String file = files[i];
			// This is a substring match anywhere in the name, not only at the start.
			if(file.contains(type))
			{
				selectedFiles.add(file);
			}
		}
		return selectedFiles;
	}
}
