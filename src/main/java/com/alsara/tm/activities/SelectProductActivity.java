package com.alsara.tm.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.adapters.PhaseAdapter;
import com.alsara.tm.adapters.ProductAdapter;
import com.alsara.tm.adapters.ZoneAdapter;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.handlers.UploadHandler;
import com.alsara.tm.model.Product;
import com.alsara.tm.model.TMPhase;
import com.alsara.tm.model.TMZone;
import com.alsara.tm.utils.InterfaceUtils;
import com.alsara.tm.utils.TaskRunner;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/* Clase usada para seleccionar el producto sobre el que se
 * quiere trabajar. Se descargan las zonas y los productos, y se
 * rellenan los "spinners" (desplegables) de zona, fase, tipo de
 * producto, bloque y producto. También se puede elegir el producto
 * leyendo su QR.
 */

public class SelectProductActivity extends BaseActivity {
	
	///////////// Atributos.
	// Spinners:
	private Spinner spinnerZones;
	private Spinner spinnerPhases;
	private Spinner spinnerProductTypes;
	private Spinner spinnerBlocks;
	private Spinner spinnerProducts;
	
	// Flechas de los spinners:
	private ImageView arrowZones;
	private ImageView arrowPhases;
	private ImageView arrowProductTypes;
	private ImageView arrowBlocks;
	private ImageView arrowProducts;
	
	// Layouts de los spinners:
	private RelativeLayout layoutZones;
	private RelativeLayout layoutPhases;
	private RelativeLayout layoutProductTypes;
	private RelativeLayout layoutBlocks;
	private RelativeLayout layoutProducts;
	
    // Boton OK y de lectura QR (y su texto) y mensajes:
	private Button okButton;
	private ImageButton qrButton;
	private Button qrTextButton;
	private TextView offLineMessage;
	private TextView pendingUploadsMessage;
	
	private View lyMessages;
	
	// Numero del elemento seleccionado de cada spinner (empezando desde el 0):
	private int zoneSelected;
	private int phaseSelected;
	private String typeSelected; // se usa el string en vez del número (es lo mismo)
	private String blockSelected;	
	
	// Arrays con los nombres en los spinners de cada uno:
	private ArrayList<TMZone> allZones;
	private ArrayList<TMPhase> phasesInSpinner;
	private ArrayList<String> typesInSpinner;
	private ArrayList<String> blocksInSpinner;
	private ArrayList<Product> productsInSpinner;
	
	// Texto json con los productos descargados:
	private String productsJson;

	// Para evitar que se llame a la actividad de acciones mas de una vez:
	private boolean goneToActionsActivity;
	
	// Producto elegido (con el botón "Ok" o leyendo el QR):
	private Product chosenProduct;
	
	// Usado para determinar si se deben rellenar los spinners (se ha leido el QR):
	private boolean fillingSpinnersAfterQr;
	
	// Último producto elegido (guardado en las preferencias):
	private Product lastChosenProduct;
	
	// Código de petición para la actividad de acciones:
	private static int REQUEST_ACTION=1; // para la llamada a la activity

	/////////////////////////////////////////
	//////////////Métodos //////////////////
	/////////////////////////////////////////

	///////// onCreate:
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_product);
		
		// Para referenciar los datos de la interfaz de usuario:
		spinnerZones = (Spinner) findViewById(R.id.spinnerZones);
		spinnerPhases = (Spinner) findViewById(R.id.spinnerPhases);
		spinnerProductTypes = (Spinner) findViewById(R.id.spinnerProductTypes);
		spinnerBlocks = (Spinner) findViewById(R.id.spinnerBlocks);
		spinnerProducts = (Spinner) findViewById(R.id.spinnerProducts);
		arrowZones = (ImageView) findViewById(R.id.arrowZones);
		arrowPhases = (ImageView) findViewById(R.id.arrowPhases);
		arrowProductTypes = (ImageView) findViewById(R.id.arrowProductTypes);
		arrowBlocks = (ImageView) findViewById(R.id.arrowBlocks);
		arrowProducts = (ImageView) findViewById(R.id.arrowProducts);
		layoutZones = (RelativeLayout)findViewById(R.id.layoutZones);
		layoutPhases = (RelativeLayout)findViewById(R.id.layoutPhases);
		layoutProductTypes = (RelativeLayout)findViewById(R.id.layoutProductTypes);
		layoutBlocks = (RelativeLayout)findViewById(R.id.layoutBlocks);
		layoutProducts = (RelativeLayout)findViewById(R.id.layoutProducts);
		offLineMessage = (TextView) findViewById(R.id.off_line);
		pendingUploadsMessage = (TextView) findViewById(R.id.pending_uploads);
		lyMessages = this.findViewById(R.id.lyMessages);
		
		okButton = (Button) findViewById(R.id.ok);
		qrButton = (ImageButton)findViewById(R.id.qr_button);
		qrTextButton = (Button)findViewById(R.id.qr_text_button);
		qrTextButton.setTransformationMethod(null); // hay que hacer esto porque en la parte
		// visual se ha puesto para que aparezca el texto todo en mayúsculas y no funcionaba
		// programando la minúscula, y así funciona bien

    	// Hasta que no se rellenan los spinners iniciales no se activa el de QR:
		qrButton.setEnabled(false);
        qrTextButton.setEnabled(false);

		// No se ha leído ningún QR:
		fillingSpinnersAfterQr = false;
		
		// Cambiar el tamaño de las flechas:
		InterfaceUtils iu = new InterfaceUtils();
		iu.scaleImageToTextHeight(arrowZones, ContextCompat.getDrawable(SelectProductActivity.this, R.drawable.spinner_arrow), offLineMessage.getTextSize());
		iu.scaleImageToTextHeight(arrowPhases, ContextCompat.getDrawable(SelectProductActivity.this, R.drawable.spinner_arrow), offLineMessage.getTextSize());
		iu.scaleImageToTextHeight(arrowProductTypes, ContextCompat.getDrawable(SelectProductActivity.this, R.drawable.spinner_arrow), offLineMessage.getTextSize());
		iu.scaleImageToTextHeight(arrowBlocks, ContextCompat.getDrawable(SelectProductActivity.this, R.drawable.spinner_arrow), offLineMessage.getTextSize());
		iu.scaleImageToTextHeight(arrowProducts, ContextCompat.getDrawable(SelectProductActivity.this, R.drawable.spinner_arrow), offLineMessage.getTextSize());
		
		// Hasta que no se rellenen los primeros no se pueden ver los demás:
		layoutZones.setVisibility(View.GONE);
		layoutPhases.setVisibility(View.GONE);
		layoutProductTypes.setVisibility(View.GONE);
		layoutBlocks.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		
		// Se lee el último producto elegido (si lo hay) para mostrarlo seleccionado:
		SharedPreferencesHandler sh = new SharedPreferencesHandler(SelectProductActivity.this);
		lastChosenProduct = sh.getLastChosenProduct();
			
		// Apagar los mensajes off-line y de subidas pendientes:
		hideLocalDataMessage();

		// Se empieza descargando las zonas:
		new DownloadZones().executeUI("tmdevelopments"); // clase definida más adelante
		
		///////////////////////////// Funciones "escuchadoras" //////////////////////////
		
		// Si se pulsa el botón ok se pasa a la siguiente actividad (la de acciones):
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chosenProduct = getChosenProduct();
				toActions();
			}
		});
		
		// Si se pulsa el botón del QR:
		qrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readQr();
			}
		});
		
		// Si se pulsa el texto que está al lado del QR:
		qrTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readQr();
			}
		});

		// Si se pulsa el spinner de las zonas:
		spinnerZones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
				zonesTouched(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nada que hacer
			}
		});

		// Si se pulsa el spinner de las fases:
		spinnerPhases.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
				phasesTouched(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nada que hacer
			}
		});

		// Si se pulsa el spinner de los tipos de producto:
		spinnerProductTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
				typesTouched(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nada que hacer
			}
		});
		
		// Si se pulsa el spinner de los bloques:
		spinnerBlocks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
				blocksTouched(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Nada que hacer
			}
		});

	}
	
	///////// onResume:
	@Override
	public void onResume() {
		super.onResume();

		// Se puede volver a llamar:
		goneToActionsActivity = false;
		
		// Buscar los pendientes de subir:
		timerHandler.postDelayed(timerRunnable, 0);
	}

	///////// onPause:
	@Override
	public void onPause() {
		super.onPause();

		// La búsqueda de pendientes se para aquí y onResume la vuelve a arrancar:
		timerHandler.removeCallbacks(timerRunnable);
	}

	// Funciones que se ejecutan cuando se pulsan aspectos de la interfaz.

	private void zonesTouched(int position) {
		// The QR flag forces a rebuild even when the position has not changed. selectZoneInSpinner
		// calls this method directly in that case, and without the flag the phase chain would stop
		// here.
		if (position != zoneSelected || fillingSpinnersAfterQr) {
			zoneSelected = position;
			createSpinnerPhases(position);
			
			// El "chosenproduct" valdrá solamente hasta que se reconstruyan todos los spinners:
			lastChosenProduct = null;
		}
	}
	
	private void phasesTouched(int position) {
		Log.d("TM", "phases touched");
		if (position != phaseSelected) {
			phaseSelected = position;	
			
			// El "chosenproduct" valdrá solamente hasta que se reconstruyan todos los spinners:
			lastChosenProduct = null;
		}
		
		// Descargar los productos de esta fase:
		String phaseid = allZones.get(zoneSelected).getPhases().get(position).getId();
		String url = "tmproperties?faseid="+phaseid;
		 
		new DownloadProducts().executeUI(url); // clase definida más adelante			
		
	}
	
	private void typesTouched(int position) {
		// Se asigna el tipo de producto:
		String newType = spinnerProductTypes.getAdapter().getItem(position).toString();

		if (newType != typeSelected) {
			typeSelected = newType;
			
			// El "chosenproduct" valdrá solamente hasta que se reconstruyan todos los spinners:
			lastChosenProduct = null;
		}
			
		// Se rellena el spinner con los bloques de ese tipo (si procede, por ejemplo, Comun => no bloques)
		if (blockExists(typeSelected)) {
			createSpinnerBlocks(productsJson, typeSelected);
		}
		else {
			// Si no hay bloque se busca el producto.
			layoutBlocks.setVisibility(View.GONE); // este spinner no es necesario
			blockSelected = null;
			createSpinnerProducts(productsJson, typeSelected, null); // el bloque será null
		}
	}

	private void blocksTouched(int position) {
		// Se asigna el bloque:
		String newBlock = spinnerBlocks.getAdapter().getItem(position).toString();

		if (newBlock != blockSelected) {
			blockSelected = newBlock;
			
			// El "chosenproduct" valdrá solamente hasta que se reconstruyan todos los spinners:
			lastChosenProduct = null;
		}
			
		blockSelected = spinnerBlocks.getAdapter().getItem(position).toString();
		
		// Se rellena el spinner con los productos de ese bloque:
		String modifiedBlockSelected = removeTitleFromBlock(blockSelected);
		// The JSON holds raw block names, so the "Bloque " prefix is removed before the products
		// are filtered.
		createSpinnerProducts(productsJson, typeSelected, modifiedBlockSelected);
	}
	
	///////// toActions: se pasa a la siguiente actividad cuando se elige un producto:
	private void toActions() {
		// This guard stops a second actions activity from being started. It is reset in onResume
		// and on every path that does not start one.
		if (!goneToActionsActivity) {
			goneToActionsActivity = true;
			String url = "tmSeleccionTrabajo";
			LoginHandler lh = new LoginHandler(SelectProductActivity.this);
			String userName= lh.getUserName();
			String password= lh.getUserPassword();
			if (chosenProduct != null) {
				
				// Descargar los datos del producto (porque se han podido actualizar):
				new DownloadChosenProduct().executeUI(url,userName, password, chosenProduct.getOrcId()+""); // clase definida más adelante
			}
			else {
				// Sin producto elegido se muestra el error:
				goneToActionsActivity = false;
				showErrorReadingSpinnerData();
			}
		}
	}
	
	////////////// Métodos auxiliares:
	
	// createSpinnerZones: crea el spinner con los nombres de las zonas y el de las fases de la zona elegida:
	private void createSpinnerZones(String jsonStr) {

		// Leer las zonas con un manejador de webservice:		
        JsonHandler jh = new JsonHandler(SelectProductActivity.this);
        final String allZonesName = "Todas las zonas";
		allZones = jh.readZonesJson(jsonStr);
		// Ordenar las zonas:
		if (allZones != null) {
		    Collections.sort(allZones, new Comparator<TMZone>() {
		        @Override
		        public int compare(TMZone z1, TMZone z2) {
		        	if (z1.getName().equalsIgnoreCase(allZonesName))
		        		return -1;
		        	else
		        		if (z2.getName().equalsIgnoreCase(allZonesName))
		        			return 1;
		        		else
		        			return z1.getName().compareTo(z2.getName());
		        }
		    });
			if (lastChosenProduct == null || allZones == null) {
				zoneSelected = 0; // cuando se arranca la aplicación no habrá ninguno elegido
			}
			else {
				// se selecciona el producto último sobre el que se ha trabajado
				zoneSelected = findZoneItemNumber(lastChosenProduct.getProductZone());
				
				if (zoneSelected == -1) {
					zoneSelected = 0; // si no lo encuentra se pone el primero
					lastChosenProduct = null;
				}
			}
		    final ZoneAdapter zoneAdapter = new ZoneAdapter(SelectProductActivity.this,allZones);
		    spinnerZones.setAdapter(zoneAdapter);
		    // zoneSelected is assigned before setSelection, so the listener sees no change.
		    // zonesTouched then leaves lastChosenProduct in place for the later spinners to
		    // restore.
		    spinnerZones.setSelection(zoneSelected); // si hay elegida una se muestra, si no la primera
		    layoutZones.setVisibility(View.VISIBLE); // cuando se rellena el aparece
		    
		    // Leer la lista de fases inicial:
		    phasesInSpinner = allZones.get(zoneSelected).getPhases();
			// Ordenar las fases de la zona seleccionada:
			if (phasesInSpinner != null) {
			    Collections.sort(phasesInSpinner, new Comparator<TMPhase>() {
			        @Override
			        public int compare(TMPhase p1, TMPhase p2) {
			            return p1.getName().compareTo(p2.getName());
			        }
			    });
			}
			if (lastChosenProduct == null || phasesInSpinner == null) {
				phaseSelected = 0; // cuando se arranca la aplicación no habrá ninguno elegido
			}
			else {
				// se selecciona el producto último sobre el que se ha trabajado
				phaseSelected = findPhaseItemNumber(lastChosenProduct.getProductPhase());
				
				if (phaseSelected == -1) {
					phaseSelected = 0; // si no lo encuentra se pone el primero
					lastChosenProduct = null;
				}
			}

			final PhaseAdapter phaseAdapter = new PhaseAdapter(SelectProductActivity.this,phasesInSpinner);
		    spinnerPhases.setAdapter(phaseAdapter);
		    // This selection makes the listener call phasesTouched. That downloads the products
		    // and goes on through types, blocks and products. phaseSelected is already set, so the
		    // saved product survives.
		    spinnerPhases.setSelection(phaseSelected); // si hay elegida una se muestra, si no la primera
			layoutPhases.setVisibility(View.VISIBLE); // cuando se rellena el anterior aparece éste
		    
		} else {
			layoutZones.setVisibility(View.GONE);
			layoutPhases.setVisibility(View.GONE);
			layoutProductTypes.setVisibility(View.GONE);
			layoutBlocks.setVisibility(View.GONE);
			layoutProducts.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			showErrorReadingSpinnerData();
			// Without zones nothing can be chosen, so the activity closes after showing the error.
			finish();
		}
		
	}
	
	// createSpinnerPhases: crea el spinner con los nombres de las fases de una zona, hay que pasarle ésta:
	private void createSpinnerPhases(int index) {
		JsonHandler jh = new JsonHandler(SelectProductActivity.this);

		// Se leen las fases de la zona elegida:
		phaseSelected = 0; 
	    phasesInSpinner = allZones.get(index).getPhases();
		// Ordenar las fases de la zona seleccionada:
		if (phasesInSpinner != null) {
		    Collections.sort(phasesInSpinner, new Comparator<TMPhase>() {
		        @Override
		        public int compare(TMPhase p1, TMPhase p2) {
		            return p1.getName().compareTo(p2.getName());
		        }
		    });
		}

		final PhaseAdapter phaseAdapter = new PhaseAdapter(SelectProductActivity.this,phasesInSpinner);
	    spinnerPhases.setAdapter(phaseAdapter);
	    layoutPhases.setVisibility(View.VISIBLE); // cuando se rellena aparece			
		
	    if (fillingSpinnersAfterQr) {
	    	// Activar el producto del QR
	    	selectPhaseInSpinner(chosenProduct.getProductPhase());
	    }
		
	}

	// Pendientes de subir: actualiza la informacion sobre su numero y texto
	// cada segundo mientras haya alguno:
	Handler timerHandler = new Handler();
	Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
			// The count must be read inside run so that each tick sees the current number. Polling
			// continues every second while the count is above zero and stops at zero. onResume
			// starts it again.
			int number = updatePendingUploads().size(); // hay que hacerlo dentro porque sino lee el anterior
			if (number > 0) {
			    timerHandler.postDelayed(this, 1000);
			}
			else {
			    timerHandler.removeCallbacks(timerRunnable);
			}
        }
    };

	// updatePendingUploads: muestra el numero de acciones no subidas, devuelve la lista:
	private ArrayList<String> updatePendingUploads() {
		UploadHandler uh = UploadHandler.getInstance(SelectProductActivity.this, null);
		uh.setContext(SelectProductActivity.this);
		ArrayList<String> pendingUploads = uh.checkPendingUploads();
		int number = pendingUploads.size();
		if (number > 0) {
			pendingUploadsMessage.setText(createUploadText(number));
			pendingUploadsMessage.setVisibility(View.VISIBLE);
			// The message container is shown whenever either line is visible. It is hidden only
			// when both lines are gone.
			lyMessages.setVisibility(View.VISIBLE); // aparece el mensaje completo, no está activada la otra línea
		} else {
			pendingUploadsMessage.setVisibility(View.GONE);
			// The container stays visible while the off-line line is still shown.
			if (offLineMessage.getVisibility() == View.GONE) {
				lyMessages.setVisibility(View.GONE); // desaparece el mensaje completo, la otra línea está apagada
			}
		}
		return pendingUploads;
	}

	// createUploadText: devuelve el texto correspondiente a las subidas pendientes, precedido
	// de su número (en singular o plural según haya una o varias):
	private String createUploadText(int number) {
		// A count of 3 gives "3 " followed by the plural string, and 1 gives the singular. Zero or
		// a negative count gives "".
		String text = "";
		String fullText = "";
		if (number <= 0)
			return "";
		if (number == 1)
			text = getResources().getString(R.string.one_pending_upload);
		else
			text = getResources().getString(R.string.multiple_pending_uploads);
		fullText = number + " " + text;
		return fullText;
	}

	// createSpinnerProductTypes: crea el spinner con los nombres de los tipos de producto, a partir del json de productos:
	private void createSpinnerProductTypes(String jsonStr) {
		JsonHandler jh = new JsonHandler(SelectProductActivity.this);

		// Leer los tipos de producto con un manejador de webservice:
		typesInSpinner = jh.readProductTypesJson(jsonStr);
		if (typesInSpinner != null && typesInSpinner.size() > 0) {
			// Ordenar los tipos:
		    Collections.sort(typesInSpinner, new Comparator<String>() {
		        @Override
		        public int compare(String s1, String s2) {
		            return s1.compareTo(s2);
		        }
		    });
		    // This JSON is kept for the block and product spinners and for building the block list
		    // sent to the actions.
		    productsJson = jsonStr; // para descargar después de los bloques
		    
		    // En principio viviendas:
		    int typeIndex = findTypeItemNumber("vivienda");
		    if (typeIndex == -1) typeIndex = 0; // si no aparece ponemos el primero
			if (lastChosenProduct != null) {
				typeIndex = findTypeItemNumber(lastChosenProduct.getProductType());
				if (typeIndex == -1) typeIndex = 0; // si no aparece ponemos el primero

			}

		    // Cambiar el tipo de lo que aparece (ya que se ha sacado del
		    // vector original todos los productos me habia salido un "spinner" vacío
		    // y lo he sustituido por otro del mismo estilo pero en el que solamente
		    // salen algunos productos y no todos:
		    // Parte de arriba
		    typeSelected = typesInSpinner.get(typeIndex);
		    final ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
		    		SelectProductActivity.this, R.layout.select_product_item, typesInSpinner);
		    // Parte de abajo:
		    typeAdapter.setDropDownViewResource(R.layout.select_product_dropdown_item);
		    spinnerProductTypes.setAdapter(typeAdapter);
		    spinnerProductTypes.setSelection(typeIndex); // el primero será este por defecto
			layoutProductTypes.setVisibility(View.VISIBLE); // cuando se rellena aparece		
		} else {
			layoutProductTypes.setVisibility(View.GONE);
			layoutBlocks.setVisibility(View.GONE);
			layoutProducts.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			showErrorReadingSpinnerData();
		}
		
	    if (fillingSpinnersAfterQr) {
	    	// Activar el producto del QR
	    	selectTypeInSpinner(chosenProduct.getProductType());
	    }

	}
	
	// blockExists: devuelve si hay bloques para este tipo de producto (por ejemplo, no hay en zonas comunes)
	private boolean blockExists(String productType) {
		
		// La única excepción es:
		// ZONA COMUN FASE
		if (productType.equalsIgnoreCase("Zona Común Fase"))
			return false;
		else // cualquier otro caso:
			return true;
	}

	// addTitleToBlockNames: crea el nombre que se muestra para cada bloque:
	private ArrayList<String> addTitleToBlockNames(ArrayList<String> blocks) {
		
		ArrayList<String> modifiedBlocks = new ArrayList<String>();
		for (int i=0;i < blocks.size();i++) {
			String newText = modifyBlockName(blocks.get(i));
			modifiedBlocks.add(newText);
		}
		return modifiedBlocks;		
	}

	// modifyBlockName: añade la palabra 'Bloque' delante del nombre de cada bloque:
	private String modifyBlockName(String name) {
		return "Bloque " + name;
	}
	
	// removeTitleFromBlock: elimina el string 'Bloque ' del resultado obtenido por spinner:
	private String removeTitleFromBlock(String modifiedBlock) {
		// Strips exactly the 7 characters of "Bloque " that modifyBlockName adds, so "Bloque 12"
		// becomes "12". Both methods must change together, and any input shorter than 7 characters
		// throws.
		String originalBlock = modifiedBlock.substring(7); // tiene 6 caracteres más el espacio
		return originalBlock;
	}

	// createSpinnerBlocks: crea el spinner con los bloques de un tipo de producto, paso su json y éste:
	private void createSpinnerBlocks(String jsonStr, String type) {
		JsonHandler jh = new JsonHandler(SelectProductActivity.this);

		// Buscar los bloques con un manejador de webservice:
		blocksInSpinner = jh.readBlocksJson(jsonStr, type);
		if (blocksInSpinner != null) {
			// Ordenar los bloques:
		    Collections.sort(blocksInSpinner, new Comparator<String>() {
		        @Override
		        public int compare(String s1, String s2) {
		            // Hay que ordenar por numero, o sea, que si hay:
		        	// 11,1,2,20 => 1,2,11,20:
		        	try {
		        		int n1 = Integer.parseInt(s1);
		        		int n2 = Integer.parseInt(s2);
		        		int subtraction = n1 - n2;
		        	    // The difference is reduced to -1, 0 or 1. For example, 11 - 2 = 9 gives
		        	    // 1.
		        	    return (int) Math.signum(subtraction);
		        	} catch (NumberFormatException e){	
		        		return s1.compareTo(s2);
		        	}
		        }
		    });
		    
			// The default block is the first one that is positive or not a number. For example,
			// ["-1","0","3"] gives index 2, and ["0","A"] gives index 1.
			int blockIndex = findFirstNonNegativeBlock(); // se busca el primer bloque válido (positivo o sin número)
			if (blockIndex == -1)
				blockIndex = 0; // si ninguno vale, será el 0
			if (lastChosenProduct != null) {
				// se selecciona el producto último sobre el que se ha trabajado
				blockIndex = findBlockItemNumber(lastChosenProduct.getProductBlock());
				if (blockIndex == -1)
					blockIndex = 0; // si ninguno vale, será el 0
			}

			ArrayList<String> modifiedBlocks = addTitleToBlockNames(blocksInSpinner);

		    // Cambiar el tipo de lo que aparece (ya que se ha sacado del
		    // vector original todos los productos me habia salido un "spinner" vacío
		    // y lo he sustituido por otro del mismo estilo pero en el que solamente
		    // salen algunos productos y no todos:
		    // Parte de arriba
		    blockSelected = modifiedBlocks.get(blockIndex).toString();
		    final ArrayAdapter<String> blockAdapter = new ArrayAdapter<String>(
		    		SelectProductActivity.this, R.layout.select_product_item, modifiedBlocks);
		    // Parte de abajo:
		    blockAdapter.setDropDownViewResource(R.layout.select_product_dropdown_item);
		    spinnerBlocks.setAdapter(blockAdapter);
		    spinnerBlocks.setSelection(blockIndex); // se pone el elegido
			layoutBlocks.setVisibility(View.VISIBLE); // cuando se rellena aparece		
		} else {
			layoutBlocks.setVisibility(View.GONE);
			layoutProducts.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			showErrorReadingSpinnerData();
		}
		
	    if (fillingSpinnersAfterQr) {
	    	// Activar el producto del QR
	    	selectBlockInSpinner(chosenProduct.getProductBlock());
	    }

	}
	
	// createSpinnerProducts: crea el spinner con los productos de un tipo y bloque,
	// paso su json, el tipo seleccionado: 'Vivienda', etc. y el bloque:
	private void createSpinnerProducts(String jsonStr, String productType, String block) {
		JsonHandler jh = new JsonHandler(SelectProductActivity.this);

		// Buscar los productos con un manejador de webservice:
		productsInSpinner = jh.getAllProducts(jsonStr, productType, block);
		if (productsInSpinner != null) {
			// Ordenar los productos por su nombre:
		    Collections.sort(productsInSpinner, new Comparator<Product>() {
		        @Override
		        public int compare(Product p1, Product p2) {
		            return p1.getName().compareTo(p2.getName());
		        }
		    });
		    int productIndex = 0; // será el primero por defecto
			if (lastChosenProduct != null) {
				productIndex = findProductItemNumber(lastChosenProduct.getName());
				if (productIndex == -1)
					productIndex = 0; // si ninguno vale, será el 0
				// The saved product is restored only once. After the product spinner is built,
				// every spinner goes back to its defaults.
				lastChosenProduct = null;
			}

			// Al tener el mismo problema que con los tipos pongo un nuevo "spinner"
		    final ProductAdapter productAdapter = new ProductAdapter(SelectProductActivity.this,productsInSpinner);
		    spinnerProducts.setAdapter(productAdapter);
		    spinnerProducts.setSelection(productIndex); // el primero será el seleccionado
			layoutProducts.setVisibility(View.VISIBLE); // cuando se rellena aparece
			okButton.setVisibility(View.VISIBLE); // cuando se rellena aparece
			
			// Ahora sí se activa el QR:
	    	qrButton.setEnabled(true);
	        qrTextButton.setEnabled(true);
		} else {
			layoutProducts.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
			showErrorReadingSpinnerData();
			
	    	// Ahora no se activa el QR:
	    	qrButton.setEnabled(false);
	        qrTextButton.setEnabled(false);
		}
		
	    // While a QR is being applied, each create method hands over to the next select method.
	    // The chain runs zone → phase → type → block → product and ends in toActions.
	    if (fillingSpinnersAfterQr) {
	    	// Activar el producto del QR
	    	selectProductInSpinner(chosenProduct.getName());
	    }

	}

	// showErrorReadingSpinnerData: aparece un mensaje de error informando someramente del error hecho:
	private void showErrorReadingSpinnerData() {

		offLineMessage.setText(R.string.error_reading_products);
		offLineMessage.setVisibility(View.VISIBLE);
			
	}
	
	// showLocalDataMessage: para avisar que se están usando datos locales y su antigüedad:
	private void showLocalDataMessage(String time) {
			
		String message = "OFF-LINE, trabajando con datos almacenados hace " + time;
		offLineMessage.setText(message);
		offLineMessage.setVisibility(View.VISIBLE);
		
		lyMessages.setVisibility(View.VISIBLE); // aparece el mensaje completo
		
	}

	// hideLocalDataMessage: para que desaparezca el mensaje de que se usan datos locales:
	private void hideLocalDataMessage() {
		offLineMessage.setVisibility(View.GONE);
		if (pendingUploadsMessage.getVisibility() == View.GONE) {
			lyMessages.setVisibility(View.GONE); // desaparece el mensaje completo, la otra línea está apagada
		}
	}
	
	////////// Métodos para leer el QR:
	
	// readQr: para activar la cámara:
	private void readQr() {
		
		IntentIntegrator integrator = new IntentIntegrator(SelectProductActivity.this);
		integrator.setPrompt("Escanee el QR de la vivienda");
	    integrator.setOrientationLocked(false);
	    integrator.initiateScan();	
	}
	
	// fillSpinnersAfterQr: rellena todos los spinners después de leer el QR:
	private void fillSpinnersAfterQr() {

		// Selección de todos los elementos: zona, fase, etc:
		fillingSpinnersAfterQr = true;
		String zoneQr = chosenProduct.getProductZone(); // es el nombre de la zona, no el id

		selectZoneInSpinner(zoneQr); // todos los demás los ponen después
		
	}
	
	// selectZoneInSpinner: muestra la zona del producto del QR en su spinner y activa la de la fase:
	private void selectZoneInSpinner(String zone) {
		int itemNumber = findZoneItemNumber(zone);
		if (itemNumber != -1) {
			zoneSelected = itemNumber;
			// al cambiar la selección se llama a "zonesTouched" y con ella a "selectPhaseInSpinner"
			if (spinnerZones.getSelectedItemPosition() != zoneSelected) // lo seleccionas
				spinnerZones.setSelection(zoneSelected, true);
			else
				zonesTouched(itemNumber); // lo marca el anterior

		}
		else {
			// No se encuentra en la lista: se deja de rellenar:
			fillingSpinnersAfterQr = false;
			// If the zone is not found, filling stops. The app still moves on to the actions with
			// the product read from the QR.
			toActions();
		}
	}

	// selectPhaseInSpinner: muestra la fase del producto del QR en su spinner y activa la del tipo:
	private void selectPhaseInSpinner(String phase) {
		int itemNumber = findPhaseItemNumber(phase);
		if (itemNumber != -1) {
			phaseSelected = itemNumber;
			// al cambiar la selección se llama a "phasesTouched" y con ella a "selectTypeInSpinner"
			if (spinnerPhases.getSelectedItemPosition() != phaseSelected) // lo seleccionas
				spinnerPhases.setSelection(phaseSelected, true);
			else
				phasesTouched(itemNumber); // lo marca el anterior
		}
		else {
			// No se encuentra en la lista: se deja de rellenar:
			fillingSpinnersAfterQr = false;
			toActions();
		}
		
	}

	// selectTypeInSpinner: muestra el tipo del producto del QR en su spinner y activa la del bloque:
	private void selectTypeInSpinner(String type) {
		int itemNumber = findTypeItemNumber(type);
		if (itemNumber != -1) {
			typeSelected = spinnerProductTypes.getAdapter().getItem(itemNumber).toString();
			if (spinnerProductTypes.getSelectedItem() != typeSelected) // lo seleccionas
				spinnerProductTypes.setSelection(itemNumber, true);
			else
				typesTouched(itemNumber); // lo marca el anterior
		}
		else {
			// No se encuentra en la lista: se deja de rellenar:
			fillingSpinnersAfterQr = false;
			toActions();
		}
	}
	
	// selectBlockInSpinner: muestra el bloque del producto del QR en su spinner y activa la del producto:
	private void selectBlockInSpinner(String block) {
		int itemNumber = findBlockItemNumber(block);
		if (itemNumber != -1) {
			blockSelected = spinnerBlocks.getAdapter().getItem(itemNumber).toString();
			if (spinnerBlocks.getSelectedItem() != blockSelected) // lo seleccionas
				spinnerBlocks.setSelection(itemNumber, true);
			else
				blocksTouched(itemNumber); // lo marca el anterior
		}
		else {
			// No se encuentra en la lista: se deja de rellenar:
			fillingSpinnersAfterQr = false;
			toActions();
		}
	}
	
	// selectProductInSpinner: muestra el producto del QR seleccionado en su spinner y pasa a las acciones:
	private void selectProductInSpinner(String product) {

		// Seleccionar el producto:
		int itemNumber = findProductItemNumber(product);
		// The app goes on to the actions even when the product is not in the list. chosenProduct
		// already holds the product from the QR.
		if (itemNumber != -1)
			spinnerProducts.setSelection(itemNumber, true);
		
		// Pasar a la siguiente actividad:
		toActions();
	
	}
	
	// findXXXItemNumber: devuelven el número dentro de cada vector:
	private int findZoneItemNumber(String txt) {
		// The search ignores case and returns the first match, or -1 if there is none. The find
		// methods below follow the same rule.
		for (int i = 0; i<allZones.size(); i++) {
			TMZone item = allZones.get(i);
			if (item.getName().equalsIgnoreCase(txt))
				return i;
		}
		return -1;
	}

	private int findPhaseItemNumber(String txt) {
		for (int i = 0; i<phasesInSpinner.size(); i++) {
			TMPhase item = phasesInSpinner.get(i);
			if (item.getName().equalsIgnoreCase(txt))
				return i;
		}
		return -1;
	}

	private int findTypeItemNumber(String txt) {
		for (int i = 0; typesInSpinner != null && i<typesInSpinner.size(); i++) {
			String item = typesInSpinner.get(i);
			if (item.equalsIgnoreCase(txt))
				return i;
		}
		return -1;
	}

	private int findBlockItemNumber(String txt) {
		for (int i = 0; blocksInSpinner != null && i<blocksInSpinner.size(); i++) {
			String item = blocksInSpinner.get(i);
			if (item.equalsIgnoreCase(txt))
				return i;
		}
		return -1;
	}
	
	// findFirstNonNegativeBlock: para encontrar el primer bloque con número positivo o sin número:
	private int findFirstNonNegativeBlock() {
		// Zero and negative block numbers are skipped. Any name that is not a number is accepted
		// at once.
		for (int i=0;i<blocksInSpinner.size();i++) {
			
			String s = blocksInSpinner.get(i);
			int n = 0;
        	try {
        		n = Integer.parseInt(s);
        	} catch (NumberFormatException e){	
        		return i; // si no es un número el bloque vale
        	}
        	if (n > 0)
        		return i;
		}
		// Si ninguno vale:
		return -1;		
		
	}

	private int findProductItemNumber(String txt) {
		for (int i = 0; productsInSpinner != null && i<productsInSpinner.size(); i++) {
			Product item = productsInSpinner.get(i);
			if (item.getName().equalsIgnoreCase(txt))
				return i;
		}
		return -1;
	}


	////////////////// onActivityResult: para coger los datos, en este caso, del QR:
	// (es necesario el requestCode porque al coger el resultado de la actividad
	// lee el del QR y el de la actividad de acciones):
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Leer el QR (pasa por aquí siempre aunque no sea un QR)
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
		
		    if (scanResult.getContents() == null) { // si no hay resultado
		        Toast.makeText(SelectProductActivity.this, "Escaneo incorrecto", Toast.LENGTH_LONG).show();
		    } else { // si hay resultado
		    	
				// The scanned contents go unchanged into the itemid query parameter.
				String url = "tmqr?itemid="+scanResult.getContents();
				new DownloadQrResult().executeUI(url); // clase definida más adelante
		    }
		    // Para saber si se cierra antes de elegir un producto del spinner
		    // se pone la siguiente condición:
		} else if (requestCode != REQUEST_ACTION || resultCode!=RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	///////////////////////////////////////
	/// goToActionsActivity:			///
	///////////////////////////////////////

	// Paso a la siguiente actividad (acciones):
	private void goToActionsActivity(Product product, String localDataAge) {
		
		// A product with an empty name counts as no product.
		if (product != null && !product.getName().equalsIgnoreCase("")) {

			// Hay que volver a generar los productos que están en el mismo bloque:
			JsonHandler jh = new JsonHandler(SelectProductActivity.this);
			// The list is filtered by block only (the type is null), from the products of the
			// current phase.
			ArrayList<Product> allProductsInBlock = jh.getAllProducts(productsJson, null, product.getProductBlock());

			goneToActionsActivity = true;
			// Se crea el intento forzado de aparecer otra actividad:
			Intent i = new Intent(SelectProductActivity.this, ActionsActivity.class);
			i.putExtra("product", product); // pasar el producto elegido
			// Solamente pasamos los productos del bloque:
			i.putExtra("productsInBlock", allProductsInBlock);
			// The type passed is the current spinner selection, not the product's own type.
			i.putExtra("type", typeSelected);
			
			// Pasar también la antigüedad de los datos:
			if (localDataAge != null) // si es null no se manda
				i.putExtra("localDataAge", localDataAge);
			startActivityForResult(i, REQUEST_ACTION);
			
		}
		else { // NO se ha elegido ninguno (falla el spinner o está vacío)
			goneToActionsActivity = false; // no se ha ido porque no hay ninguno
			Toast toast = Toast.makeText(SelectProductActivity.this, R.string.empty_product
					, Toast.LENGTH_SHORT);
			toast.show();
		}

	}
	
	// getChosenProduct: para coger el producto elegido del spinner:
	private Product getChosenProduct() {
		// The method returns null when nothing is selected (position -1) or when the position lies
		// outside the list.
		int position = spinnerProducts.getSelectedItemPosition();
		if (productsInSpinner == null || position < 0 || position >= productsInSpinner.size())
			return null; // no hay ningún producto seleccionado
		return productsInSpinner.get(position);
	}
	
	////////////////// Clases para las descargas:
	
	// Descarga los datos del último producto seleccionado y es necesario para coger los estados actualizados:
	private class DownloadChosenProduct extends TaskRunner<String, String> {

		// Se muestra un texto de "leyendo los productos", "descargando", etc.:
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Mostrar el progress dialog:
			showProgressDialog(getResources().getString(R.string.please_wait));
		}

		@Override
		protected String doInBackground(String... params) {
			// Si no hay Internet se cargan datos locales (puede que nunca se hayan dado datos de acción y no haya archivo)

			ServiceHandler sh = new ServiceHandler(SelectProductActivity.this);
			boolean connection = sh.internetConnection();
			String urlString = params[0];
			// Pending uploads in the executor queue make this use the stored copy even when a
			// connection exists. The product's status is then not read from the server before
			// those uploads are sent.
			if (connection && getUploadExecutor().getQueue().size() <= 0) { // si hay subidas en cola se usan los datos locales
				JsonHandler jh = new JsonHandler(SelectProductActivity.this);
				// params[3] is the orcId passed as a string by toActions. It is parsed back to a
				// long for the request and is also used as the storage key for saving and loading.
				String jsonData = jh.createProductSelectedJson(params[1], params[2], Long.parseLong(params[3]));
				String jsonStr = sh.uploadToServer(jsonData, urlString,"",ServiceHandler.RETURN_TYPE_JSON); // se quiere el JSON resultante para leer los datos
				// procesados por el servidor
				if (jsonStr != null) {

					// The response is stored under the URL and the orcId, so the offline branch
					// below loads this same product's data.
					sh.saveJson(SelectProductActivity.this,urlString, jsonStr, params[3]);
					return jsonStr;
				} else {
					// No se puede guardar / leer, lo que se devuelve es null:
					return sh.loadJson(SelectProductActivity.this,urlString,params[3]);
				}
			}
			else {
				return sh.loadJson(SelectProductActivity.this,urlString,params[3]);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Ocultar el progress dialog:
			dismissProgressDialog();

			String localDataAge = null;
			Product product=null;
			
			ServiceHandler sh = new ServiceHandler(SelectProductActivity.this);
            if (result != null) {
			    localDataAge=sh.localDataAge(result);
				// A non-null age marks data loaded from storage. The date is removed before the
				// JSON is parsed.
				if (localDataAge != null) {
					result = sh.removeDate(result);
				}
				// Esto se hace siempre porque puede que antes haya habido Internet y se haya cargado, pero no esté ahora

            	JsonHandler jh = new JsonHandler(SelectProductActivity.this);
            	product = jh.readProductsStatus(chosenProduct,result);
            	if (product != null) {
            		// The spinner selections overwrite the product's zone, phase, type and block.
            		// The saved product then holds the same names the find methods look up at the
            		// next start. For example, the block is saved as "12", not "Bloque 12".
            		product.setProductZone(allZones.get(zoneSelected).getName());
            		product.setProductPhase(phasesInSpinner.get(phaseSelected).getName());
            		product.setProductType(typeSelected);
                    String realBlock = blockSelected == null ? null : removeTitleFromBlock(blockSelected);
                    product.setProductBlock(realBlock);

                    // Guardar el producto elegido para que en el próximo sea el mismo:
            		SharedPreferencesHandler sp = new SharedPreferencesHandler(SelectProductActivity.this);
            		// This is read back in onCreate to preselect every spinner the next time.
            		sp.setLastChosenProduct(product);

            	}
			}
			
			// Seguir al manipulador de acciones, haya habido carga o no:
			fillingSpinnersAfterQr = false;
			goToActionsActivity(product,localDataAge);
		}

	}

	// Para la descarga del producto leído en el QR (llamada a "tmqr"):
	private class DownloadQrResult extends TaskRunner<String, String> {

		// Se muestra el spinner de "leyendo los datos":
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Mostrar el progress dialog:
			showProgressDialog(getResources().getString(R.string.please_wait));
		}

		// Ahora se hace la llamada al método que lee la www:
		@Override
		protected String doInBackground(String... params) {

			// Si no hay Internet se cargan datos locales (puede que nunca se hayan dado datos de acción y
			// no haya archivo)
			ServiceHandler sh = new ServiceHandler(SelectProductActivity.this);
			boolean connection = sh.internetConnection();
			String urlString = params[0];
			// The downloaded JSON is saved for offline use. If there is no connection or the
			// download fails, the stored copy is returned instead. That is null if nothing was
			// ever stored.
			if (connection) {
				String jsonStr = sh.downloadUrl(urlString);
				if (jsonStr != null) {
					sh.saveJson(SelectProductActivity.this, urlString, jsonStr, "");
					return jsonStr;
				}
			}
			// No se puede guardar / leer, lo que se devuelve es null:
			return sh.loadJson(SelectProductActivity.this,urlString,"");

		}
		 
		 @Override
         protected void onPostExecute(String result) {
			 super.onPostExecute(result);
			 
				// Ocultar el progress dialog:
				dismissProgressDialog();
			 
		 		ServiceHandler sh = new ServiceHandler(SelectProductActivity.this);
                if (result != null) {
            		String localDataAge=sh.localDataAge(result);
            		if (localDataAge != null) {
            			showLocalDataMessage(localDataAge); // aparece el mensaje de datos locales
            			result = sh.removeDate(result);
            		}
            		else {
            			hideLocalDataMessage();
            		}
					JsonHandler jh = new JsonHandler(SelectProductActivity.this);
                	// If parsing fails, chosenProduct stays null rather than keeping the previous
                	// product.
                	chosenProduct = null; // se borra el elemento por si se consigue uno nuevo
					chosenProduct = jh.getSingleProduct(result);
                	if (chosenProduct != null) {

                		// The spinners are refilled from the QR product, and the chain ends in
                		// toActions. The toast below is only for failures.
                		fillSpinnersAfterQr();
                		return;
                	}
                }
                // No se ha podido obtener el producto del QR:
                Toast toast = Toast.makeText(SelectProductActivity.this, R.string.empty_product	, Toast.LENGTH_SHORT);
                toast.show();
         }
	}

	// Para la descarga de los productos de una fase concreta, tras elegirla en el spinner
	// es el resultado de la llamada a "tmproperties"
	private class DownloadProducts extends TaskRunner<String, String> {

		// Se muestra el spinner de "leyendo los datos":
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Mostrar el progress dialog:
			showProgressDialog(getResources().getString(R.string.please_wait));
		}

		// Ahora se hace la llamada al método que lee la www:
		@Override
		protected String doInBackground(String... params) {

			// Si no hay Internet se cargan datos locales (puede que nunca se hayan dado datos de acción y
			// no haya archivo)
			ServiceHandler sh = new ServiceHandler(SelectProductActivity.this);
			boolean connection = sh.internetConnection();
			String urlString = params[0];
			if (connection) {
				String jsonStr = sh.downloadUrl(urlString);
				if (jsonStr != null) {
					sh.saveJson(SelectProductActivity.this, urlString, jsonStr, "");
					return jsonStr;
				}
			}
			// No se puede guardar / leer, lo que se devuelve es null:
			return sh.loadJson(SelectProductActivity.this,urlString,"");

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Ocultar el progress dialog:
			dismissProgressDialog();

			ServiceHandler sh = new ServiceHandler(SelectProductActivity.this);
			if (result != null) {
				String localDataAge=sh.localDataAge(result);
				if (localDataAge != null) {
					showLocalDataMessage(localDataAge); // aparece el mensaje de datos locales
					result = sh.removeDate(result);
				}
				else {
					hideLocalDataMessage();
				}
			}
			// This is also called with null when neither a download nor a stored copy exists.
			createSpinnerProductTypes(result);
		}
	}

	// Para la descarga de las zonas y reconstruir el spinner al arrancar la actividad:
	private class DownloadZones extends TaskRunner<String, String> {

		// Se muestra un texto de "leyendo los productos", "descargando", etc.:
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Mostrar el progress dialog:
			showProgressDialog(getResources().getString(R.string.please_wait));
		}

		@Override
		protected String doInBackground(String... params) {
			// Si no hay Internet se cargan datos locales (puede que nunca se hayan dado datos de acción y no haya archivo)

			ServiceHandler sh = new ServiceHandler(SelectProductActivity.this);
			boolean connection = sh.internetConnection();
			String urlString = params[0];

			if (connection) {

				String jsonStr = sh.downloadUrl(urlString);
				if (jsonStr != null) {
					sh.saveJson(SelectProductActivity.this, urlString, jsonStr, "");
					return jsonStr;
				}
			}
			return sh.loadJson(SelectProductActivity.this,urlString,"");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Ocultar el progress dialog:
			dismissProgressDialog();

			// Mirar si se han cargado datos anteriores:
			ServiceHandler sh = new ServiceHandler(SelectProductActivity.this);
			if (result != null) {
				String localDataAge=sh.localDataAge(result);
				if (localDataAge != null) {
					showLocalDataMessage(localDataAge); // aparece el mensaje de datos locales
					result = sh.removeDate(result);
				}
				else {
					hideLocalDataMessage();
				}
			}
			// A null result leads createSpinnerZones to show the error and close the activity.
			createSpinnerZones(result); // primero rellenamos el spinner
		}
	}

}
