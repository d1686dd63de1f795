/*
 * Talks HTTP to a configurable API host and an APK listing host, and caches what it fetches as
 * files in the app's internal storage. Server bodies are read line by line into one string with
 * the line breaks dropped, and downloadDocument passes such a string to JsonHandler to build a
 * ChecklistDocument. saveJson prefixes cached JSON with a "<<<millis>>>" stamp. localDataAge turns
 * that stamp into a Spanish age phrase and removeDate strips it, so text from loadJson has to go
 * through removeDate before it is parsed. Documents are stored as a content file and a metadata
 * file keyed by server id, and loadDocument finds that id again in a url's "fileid=" parameter.
 * uploadToServer POSTs JSON and answers request or parse failures with a small "KO" JSON string
 * instead of throwing the checked errors.
 */
package com.alsara.tm.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import com.alsara.tm.model.ChecklistDocument;
import com.alsara.tm.utils.TMGlobals;
import com.alsara.tm.utils.TMprint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHandler {
	/**
	 * Result shapes for uploadToServer: 0 returns the response object with "jsonFile" added, 1
	 * returns only the first element of a response array, and 2 returns the whole array.
	 */
	public static final int RETURN_TYPE_JSON = 0;
    public static final int RETURN_TYPE_ONE_ITEM_JSONARRAY = 1;
	public static final int RETURN_TYPE_JSONARRAY = 2;
	/**
	 * Both base URLs can be overridden with Java system properties; otherwise TmUrl picks the
	 * development host when TMGlobals.development is true. downloadUrl and uploadToServer append a
	 * relative path directly to TmUrl, so its trailing slash must stay.
	 */
	private static final String TmApk = System.getProperty("tm.apk.url", "https://apk.quality-app.example/");
	private static final String TmUrl = System.getProperty("tm.api.url", TMGlobals.development ? "https://api-dev.quality-app.example:49384/" : "https://api.quality-app.example:49383/");
    /**
     * Subfolders of getFilesDir(): JSON holds cached responses and DOCUMENT holds document content
     * and metadata.
     */
    private static final String JsonFolder = "JSON";
    private static final String DocumentFolder = "DOCUMENT";
    private Context context;
    //Basic Access Authentication
    private String userCredentials = "USERNAME:PASSWORD";
    /**
     * HTTP Basic header value, "Basic " plus base64 of user:password; NO_WRAP keeps a newline out
     * of the header. Only the two APK download methods send it.
     */
    private String basicAuth = "Basic " + new String(Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP));

    public ServiceHandler(Context context) {
        this.context = context;
	}

	private void installDefaultSslContext(){
		// Install the platform's default trust managers; hostname verification stays at its default
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} 
		catch (Exception e) {
		}
	}
	
	/**
	 * Counts a connection that is still being set up as available; a null active network means no
	 * connectivity at all.
	 */
	public boolean internetConnection(){
		ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork == null)
			return false;
		else
			return activeNetwork.isConnectedOrConnecting();
	}
	
	/**
	 * Fetches the listing at TmApk with Basic auth and joins its lines with no separator. Any
	 * failure is logged through TMprint and yields null, so callers must check for null before
	 * using the text.
	 */
	public String downloadApkListing(){
		StringBuilder result = new StringBuilder();
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(TmApk);
			urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestProperty("Authorization", basicAuth);
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
		} catch (Exception e) {
            TMprint.writeErrorToFile(context, e);
			return null;
		} finally{
			if (urlConnection != null){
				urlConnection.disconnect();
			}
		}
		return result.toString();
	}
	
	/**
	 * Copies the body at urlPath into dirPath/fileName in 16 KB chunks and returns true once the
	 * whole stream is written, or false after any exception. The cast to HttpsURLConnection means
	 * only https urls can succeed; an http url throws ClassCastException, which is caught and
	 * gives false.
	 */
	public boolean downloadApkFile(String urlPath, String dirPath, String fileName) {
		try {
			// set the download URL, a url that points to a file on the internet
			// this is the file to be downloaded
			URL downloadFileUrl = new URL(urlPath);
			// create the new connection
			HttpsURLConnection httpURLConnection = (HttpsURLConnection) downloadFileUrl.openConnection();
			// set up some things on the connection
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestProperty("Authorization", basicAuth);
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
			// and connect!
			httpURLConnection.connect();
			// set the path where we want to save the file
			// create a new file, to save the downloaded file
			File myFile = new File(dirPath, fileName);
			// createNewFile does nothing when the file already exists, but the FileOutputStream
			// below truncates it, so an earlier download with the same name is replaced.
			myFile.createNewFile();
			// this will be used to write the downloaded data into the file we created
			FileOutputStream fileOutput = new FileOutputStream(myFile);
			// this will be used in reading the data from the internet
			InputStream inputStream = httpURLConnection.getInputStream();
			// create a buffer...
			byte[] buffer = new byte[16384];
			int bufferLength = 0; // used to store a temporary size of the buffer
			// now, read through the input buffer and write the contents to the file
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				// add the data in the buffer to the file in the file output stream
				fileOutput.write(buffer, 0, bufferLength);
			}
			// close the output stream when done
			fileOutput.flush();
			fileOutput.close();
			return true;
		} catch (final Exception e) {
			TMprint.i(context, "TM", "doInBackground - exception" + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

    /**
     * GETs TmUrl + url and returns the body as one string without line breaks, or null after
     * logging any failure. For codes above 400 the error body is first logged line by line.
     * getInputStream throws for error statuses, so those responses also end in the catch and
     * return null.
     */
    public String downloadUrl(String url) {
        StringBuilder result = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL urlServer = new URL(TmUrl + url);
            urlConnection = (HttpURLConnection) urlServer.openConnection();
            urlConnection.setConnectTimeout(10000);
            if (urlConnection.getResponseCode() > 400) {
                StringBuilder resultError = new StringBuilder();
                InputStream in_error = new BufferedInputStream(urlConnection.getErrorStream());
                BufferedReader reader_error = new BufferedReader(new InputStreamReader(in_error, "UTF-8"));
                String lineError;
                while ((lineError = reader_error.readLine()) != null) {
                    Log.e("ErrorSync", lineError);
                    resultError.append(lineError);
                }
            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            TMprint.writeErrorToFile(context, e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result.toString();
    }

    /**
     * Returns null when the download failed. Otherwise the "&thumbnail=1" marker in the url tells
     * JsonHandler whether to extract a full or a thumbnail document.
     */
    public ChecklistDocument downloadDocument(String urldocument){
	    String jsonStr = downloadUrl(urldocument);
	    if (jsonStr != null) {
	        JsonHandler jh = new JsonHandler(context);
            boolean fullDocument = isFullDocument(urldocument);
	        return jh.extractChecklistDocument(jsonStr, fullDocument);
        } else {
	        return null;
        }
    }

    /**
     * Only the exact substring "&thumbnail=1" counts: "doc?fileid=42&thumbnail=1" gives false,
     * while "doc?fileid=42" gives true.
     */
    boolean isFullDocument(String url) {
        return !url.contains("&thumbnail=1");
    }

    /**
     * Stores the response under JSON/ with a filename built from url + extra, after the timestamp
     * prefix is added. loadJson finds it only when called with the same url and extra. A file of
     * the same name is overwritten, and write errors are logged rather than thrown.
     */
    public void saveJson(Context context, String url, String jsonToSave, String extra) {
        jsonToSave = addDate(jsonToSave);
        String filename = urlToFilename(url + extra);
        File destDir = new File(context.getFilesDir(), JsonFolder);
        destDir.mkdirs();
        try {
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(destDir, filename)), "UTF-8"));
            try {
                output.write(jsonToSave);
            } finally {
                output.close();
            }
        } catch (Exception e) {
            TMprint.writeErrorToFile(context, e);
        }
    }

    /**
     * Writes two files named by server id. The ".tm" file holds the content, either the bitmap
     * re-encoded as JPEG at quality 85 or the raw bytes. The ".dat" file holds metadata JSON from
     * JsonHandler. Each write has its own try, so a failure on the content file still lets the
     * metadata be written. loadDocument needs both files.
     */
    public void saveDocument(Context context, ChecklistDocument document) {
	    File destDir = new File(context.getFilesDir(), DocumentFolder);
	    destDir.mkdirs();
        try {
            String filename = document.getServerId() + ".tm";
            FileOutputStream fOS = new FileOutputStream(new File(destDir, filename));
            if (document.getBitmap() != null) {
                // JPEG is lossy, so every save of an image re-compresses it and can lower its
                // quality further.
                document.getBitmap().compress(Bitmap.CompressFormat.JPEG, 85, fOS);
            } else {
                fOS.write(document.getBytes());
            }
            fOS.close();
        } catch (Exception e) {
            TMprint.writeErrorToFile(context, e);
        }
        try {
            String filename = document.getServerId() + ".dat";
            FileOutputStream fOS = new FileOutputStream(new File(destDir, filename));
            JsonHandler jh = new JsonHandler(context);
            String clean = jh.createJsonWithDocumentData(document);
            fOS.write(clean.getBytes());
            fOS.close();
        } catch (Exception e) {
            TMprint.writeErrorToFile(context, e);
        }
    }

    /**
     * Counterpart of saveJson. It returns the cached text with its "<<<millis>>>" prefix still
     * attached, or null when no cache file exists or reading fails. Line breaks in the file are
     * dropped while reading.
     */
    public String loadJson(Context context, String url, String extra) {
        String filename = urlToFilename(url + extra);
        File destDir = new File(context.getFilesDir(), JsonFolder);
        destDir.mkdirs();
        File file = new File(destDir, filename);
        try {
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String receiveString;
            while ((receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            bufferedReader.close();
            return stringBuilder.toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * thumbnail true loads a downsampled thumbnail bitmap, false the full image.
     */
    public ChecklistDocument loadDocument(Context context, String url, boolean thumbnail) {
        // Reads the ".dat" metadata first because the file type it records decides how the ".tm"
        // content is decoded. A missing file or a read error on either file returns null.
        String fileId = getFileIdFromUrl(url);
        String filename = fileId + ".tm";
        String dataFilename = fileId + ".dat";
        File destdir = new File(context.getFilesDir(), DocumentFolder);
	    destdir.mkdirs();
        JsonHandler jh;
        ChecklistDocument document;
        boolean isImage;
        try {
            FileInputStream inputStream = new FileInputStream(new File(destdir, dataFilename));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String receiveString;
            while ((receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }
            bufferedReader.close();
            String json = stringBuilder.toString();
            jh = new JsonHandler(context);
            // Builds the document from metadata only; the code below fills in its bytes or bitmap.
            document = jh.createEmptyChecklistDocument(json);
            isImage = jh.isImage(document.getFileType());
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        try {
            FileInputStream inputStream = new FileInputStream(new File(destdir, filename));
            if (!isImage) {
                // The array is sized from the file length. readFully fills it exactly, and a file
                // shorter than that throws EOFException, an IOException, which returns null.
                int size = (int) new File(destdir, filename).length();
                byte[] bytes = new byte[size];
                DataInputStream dis = new DataInputStream(inputStream);
                dis.readFully(bytes);
                dis.close();
                document.setBytes(bytes);
            } else {
                if (!thumbnail) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    document.setBitmap(bitmap);
                    // The full-bitmap flag records whether the stored bitmap is full size or the
                    // downsampled thumbnail from the other branch.
                    document.setFullBitmap(true);
                } else {
                    //resize to thumb
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The decoder rounds a sample size down to a power of two, so 10 acts as 8: a
                    // 4000x3000 photo is decoded at about 500x375.
                    options.inSampleSize = 10;
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    document.setBitmap(bitmap);
                    document.setFullBitmap(false);
                }
                // Only the image branch closes the stream here. In the byte branch, closing the
                // DataInputStream closes the same underlying stream.
                inputStream.close();
            }
            return document;
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            TMprint.writeErrorToFile(context, e);
            return null;
        }
    }

    //returntype: 0 JSONOBJECT, 1 JSON ARRAY 1 ITEM, 2 JSONARRAY MULTIPLE ITEMS
	public String uploadToServer(String jsonStr, String resource, String file, int returnType) {
		// POSTs jsonStr as UTF-8 JSON to TmUrl + resource. The file argument is never read; it is
		// only copied into "jsonFile" on object-shaped results. A status other than 200 gives
		// {"respuesta":"KO","code":status,"jsonFile":file}, or "[]" for RETURN_TYPE_JSONARRAY. A
		// URL, IO or JSON exception gives {"respuesta":"KO","code":0} with no jsonFile field.
		String JsonResponse = null;
		URL url = null;
		try {
			url = new URL(TmUrl + resource);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept", "application/json");
			DataOutputStream dStream = new DataOutputStream(urlConnection.getOutputStream());
			byte [] buf = jsonStr.getBytes("UTF-8");
			dStream.write(buf, 0, buf.length);
			dStream.flush();
			dStream.close();
			int responseC;
			responseC = urlConnection.getResponseCode();
			TMprint.d(context, "TM", "response code = " + responseC);
			// Only exactly 200 counts as success, so a 201 or 204 answer goes down the KO branch.
			if (responseC == HttpURLConnection.HTTP_OK) {
				// read server response
				String line;
				StringBuilder sb = new StringBuilder();
				sb.append("Request URL " +url);
				sb.append("Response Code " +responseC);
				BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder response = new StringBuilder();
				while ((line = br.readLine()) != null) { 
					response.append(line);
				}
				br.close();
				String responseOutput = response.toString();
				// creating new JSONObject
				if (returnType == RETURN_TYPE_JSON) {
					JSONObject json = new JSONObject(responseOutput);
					json.put("jsonFile", file);
					JsonResponse = json.toString();
				} else if (returnType == RETURN_TYPE_ONE_ITEM_JSONARRAY){
					JSONArray jsonArray = new JSONArray(responseOutput);
					// When the server returns an empty array, getJSONObject(0) throws
					// JSONException, and the method falls through to the code 0 failure answer.
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					JsonResponse = jsonObject.toString();
				} else if (returnType == RETURN_TYPE_JSONARRAY){
					JSONArray jArray = new JSONArray(responseOutput);
					JsonResponse = jArray.toString();
				}
			} else {
				try {
					String line;
					StringBuilder sb = new StringBuilder();
					sb.append("Request URL " +url);
					sb.append("Response Code " +responseC);
					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
					StringBuilder response = new StringBuilder();
					while ((line = br.readLine()) != null) {
						response.append(line);
					}
					br.close();
					String responseOutput = response.toString();
					Log.e("API", responseOutput);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Array-type callers get "[]" on failure, so their result still parses as an array
				// rather than as a KO object.
				if (returnType != RETURN_TYPE_JSONARRAY) {
					JSONObject json = new JSONObject();
					json.put("respuesta", "KO");
					json.put("code", responseC);
					json.put("jsonFile", file);
					JsonResponse = json.toString();
				}
				else{
					JsonResponse = "[]";
				}
			}
			TMprint.i(context, "TM", JsonResponse);
			return JsonResponse;
		} catch (MalformedURLException e) {
			TMprint.writeErrorToFile(context, e);
		} catch (IOException e) {
			TMprint.writeErrorToFile(context, e);
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
		// failure answer when the request could not be completed
		JSONObject json = new JSONObject();
		try {
			json.put("respuesta", "KO");
			json.put("code", 0);
		} catch (JSONException e) {
			TMprint.writeErrorToFile(context, e);
		}
		return json.toString();
	}

    /**
     * Makes a url usable as a filename by replacing the query characters. For example
     * "list?id=3&x=1" becomes "list-_QMARK_-id-_EQUAL_-3-_AND_-x-_EQUAL_-1". saveJson and loadJson
     * both use it, so they map the same url + extra to the same file.
     */
    private String urlToFilename(String url) {
        return url.replace("?","-_QMARK_-").replace("&","-_AND_-").replace("=","-_EQUAL_-");
    }

    /**
     * Prepends the current epoch milliseconds between "<<<" and ">>>", for example
     * "<<<1234>>>{...}"; localDataAge and removeDate parse this exact layout.
     */
    private String addDate(String jsonString) {
	    Date currDate = new Date();
	    return "<<<" + currDate.getTime() + ">>>" + jsonString;
    }

    /**
     * Returns how long ago saveJson stamped the text, or null when the text has no "<<<" prefix. A
     * prefix without ">>>" or with non-numeric digits throws an unchecked exception. For example,
     * a stamp 90000 ms old gives 90 seconds and 1 minute, so the result is "un minuto".
     */
    public String localDataAge(String jsonString) {
        if (jsonString.length() >= 3 && jsonString.startsWith("<<<")) {
            //extract date
            int idFin = jsonString.indexOf(">>>");
            String fecha = jsonString.substring(3,idFin);
            long date = Long.parseLong(fecha);
            // substract date from present date to get age in milliseconds
            Date currDate = new Date();
            long age = currDate.getTime() - date;
            return convertAgeToString(age);
        } else {
            return null;
        }
    }

    /**
     * Drops everything up to and including the first ">>>". With no marker, indexOf returns -1, so
     * idInicio is 2 and the first two characters are cut; pass only stamped text.
     */
    public String removeDate(String jsonString) {
        int idInicio = jsonString.indexOf(">>>") + 3;
        return jsonString.substring(idInicio);
    }

    /**
     * Each step floors the value into the next larger unit, counting a month as 30 days and a year
     * as 12 months, and the first unit below its limit is returned. For example, 3600000 ms gives
     * 3600 s, then 60 minutes, then 1 hour, so "una hora". 100 days gives 3 months, so "3 meses".
     * A negative age stays under 60 seconds and comes out as, for example, "-5 segundos".
     */
    public String convertAgeToString (long age) {
        long seconds = age / 1000;

        if (seconds < 60) {
            return seconds + " segundos";
        } else {
            long minutes = seconds / 60;
            if (minutes == 1) {
                return "un minuto";
            } else if (minutes < 60) {
                return minutes + " minutos";
            } else {
                long hours = minutes / 60;
                if (hours == 1) {
                    return "una hora";
                } else if (hours < 24) {
                    return hours + " horas";
                } else {
                    long days = hours / 24;
                    if (days == 1) {
                        return "un día";
                    } else if (days < 30) {
                        return days + " días";
                    } else {
                        long months = days / 30;
                        if (months == 1) {
                            return "un mes";
                        } else if (months < 12) {
                            return months + " meses";
                        } else {
                            long years = months / 12;
                            if (years == 1) {
                                return "un año";
                            } else {
                                return years + " años";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the text after "fileid=", up to "&thumbnail" when that is present or to the end
     * otherwise, so "doc?fileid=42&thumbnail=1" gives "42". Any other parameter after fileid stays
     * in the id. Without "fileid=", indexOf gives -1 and the id starts at character 6 of the url.
     */
    private String getFileIdFromUrl(String urlString) {
	    String fileid;
        int ind1 = urlString.indexOf("fileid=") + 7;
        if (urlString.contains("&thumbnail")) {
	        int ind2 = urlString.indexOf("&thumbnail");
	        fileid = urlString.substring(ind1, ind2);
		}
		else {
	        fileid = urlString.substring(ind1);
		}
		return fileid;
	}
}
