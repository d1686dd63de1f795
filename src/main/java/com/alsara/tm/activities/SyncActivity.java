/*
 * Lets the user pick a zone, phase, product type, block and product from server data, then
 * downloads that product's data step by step so it is stored on the device. Spinner selection is a
 * callback chain: the zones download fills the zone and phase spinners, and a phase selection
 * downloads that phase's products JSON. That JSON fills the types spinner, then blocks, then
 * products, and only then is the sync button enabled. Pressing it makes syncNextItem walk a fixed
 * list of steps, skipping those whose checkboxes are off; each step sends one TaskRunner request
 * per product or document, and the task's onPostExecute calls the same step again until its
 * counter runs out. Shared counters carry progress between callbacks, cancelRequested stops the
 * chain, and the chosen product is saved so the spinners can restore it on the next visit.
 */
package com.alsara.tm.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.alsara.tm.R;
import com.alsara.tm.adapters.PhaseAdapter;
import com.alsara.tm.adapters.ProductAdapter;
import com.alsara.tm.adapters.ZoneAdapter;
import com.alsara.tm.handlers.JsonHandler;
import com.alsara.tm.handlers.LoginHandler;
import com.alsara.tm.handlers.ServiceHandler;
import com.alsara.tm.handlers.SharedPreferencesHandler;
import com.alsara.tm.model.ChecklistDocument;
import com.alsara.tm.model.ChecklistItem;
import com.alsara.tm.model.CleaningItem;
import com.alsara.tm.model.CustomizingItem;
import com.alsara.tm.model.Product;
import com.alsara.tm.model.TMPhase;
import com.alsara.tm.model.TMZone;
import com.alsara.tm.utils.InterfaceUtils;
import com.alsara.tm.utils.MemoryUtils;
import com.alsara.tm.utils.TMprint;
import com.alsara.tm.utils.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * finishedActivity, checked before every dialog show or dismiss, comes from BaseActivity; together
 * with isFinishing() it keeps dialog calls away from an activity that is closing.
 */
public class SyncActivity extends BaseActivity {

    /**
     * Codes stored in DownloadData.dataType and DownloadDocument.dataType and passed to
     * readDocumentIds; each onPostExecute switches on them to call the step method that issued the
     * request. Values 0 to 5 also pick the endpoint and parser used to find document ids, while 6
     * to 9 are only used by DownloadData.
     */
    private static final int CHECKLIST_TYPE_WORKS = 0;
    private static final int CHECKLIST_TYPE_SAC = 1;
    private static final int CHECKLIST_TYPE_DELIVERY = 2;
    private static final int CHECKLIST_TYPE_CLEANINGS = 3;
    private static final int CHECKLIST_TYPE_CUSTOMIZATIONS = 4;
    private static final int CHECKLIST_TYPE_REFORMS = 5;
    private static final int INCIDENCE_CHAPTERS = 6;
    private static final int INCIDENCE_LISTS = 7;
    private static final int INCIDENCE_ITEMS = 8;
    private static final int INCIDENCE_DETAIL_ITEMS = 9;

    /**
     * Labels of the catch-all entries appended last to the product, type and block lists; the
     * selection handlers compare against them case-insensitively to mean no filter, and
     * getSelectedProducts relies on the products one being the last entry.
     */
    String labelAllProducts = "TODOS LOS PRODUCTOS";
    String labelAllTypes = "TODO";
    String labelAllBlocks = "TODOS LOS BLOQUES";

    /**
     * Set by cancelSync and cleared at the start of syncAllData; every step method returns early
     * when it is set, so the chain stops at the next hop even if a running task still completes.
     */
    boolean cancelRequested;
    /**
     * File ids gathered by readDocumentIds for the product at currentSubItem during a documents
     * step; currentDocument indexes into it and starts at -1 because it is pre-incremented.
     */
    ArrayList<Long> documentIds;
    /**
     * Products chosen when the sync starts; per-product steps index it with currentSubItem, and
     * totalSubItems holds its size for the whole run.
     */
    ArrayList<Product> productsToSync;
    int currentDocument;
    /**
     * currentItem is the case index in syncNextItem and also counts skipped steps, while
     * itemNumberToShow counts only the steps that actually run and gives n in the "PASO n DE
     * total" message.
     */
    int currentItem;
    int itemNumberToShow;
    int currentSubItem;
    int totalSubItems;
    /**
     * Progress through the phases of the products step: phaseNames and phaseIds are parallel lists
     * filled by syncFirstPhase, and currentPhase starts at -1 because syncNextPhase pre-increments
     * it.
     */
    int currentPhase;
    int totalPhases;
    ArrayList<String> phaseNames;
    ArrayList<String> phaseIds;
    private String zonesJson;
    /**
     * Products JSON of the phase last loaded for the spinners; typesTouched and blocksTouched
     * filter this stored text again on every selection instead of downloading it again.
     */
    private String productsJson;

    /**
     * Lists behind the zone, phase, type, block and product spinners; spinner positions are used
     * directly as indexes into them, so each list must be in the same order as its adapter.
     */
    private ArrayList<TMZone> allZones;
    private ArrayList<TMPhase> phasesInSpinner;
    private ArrayList<String> typesInSpinner;
    private ArrayList<String> blocksInSpinner;
    /**
     * blockSelected keeps the displayed text with its "Bloque " prefix, or null when the chosen
     * type has no blocks; zoneSelected and phaseSelected are spinner positions.
     */
    private String typeSelected;
    private String blockSelected;
    private int zoneSelected;
    private int phaseSelected;
    private ArrayList<Product> productsInSpinner;
    private Button synchroButton;
    private TextView progressTV;
    private TextView lastSynchro;
    private Spinner spinnerZones;
    private Spinner spinnerPhases;
    private Spinner spinnerProductTypes;
    private Spinner spinnerBlocks;
    private Spinner spinnerProducts;
    private RelativeLayout layoutZones;
    private RelativeLayout layoutPhases;
    private RelativeLayout layoutProductTypes;
    private RelativeLayout layoutBlocks;
    private RelativeLayout layoutProducts;
    private ImageView arrowZones;
    private ImageView arrowPhases;
    private ImageView arrowProductTypes;
    private ImageView arrowBlocks;
    private ImageView arrowProducts;
    private CheckBox boxWorks;
    private CheckBox boxSac;
    private CheckBox boxDelivery;
    private CheckBox boxIncidences;
    private CheckBox boxCleanings;
    private CheckBox boxCustomizations;
    private CheckBox boxImages;
    private CheckBox boxProducts;
    /**
     * Only the most recent task of each kind is referenced so cancelSync can cancel it;
     * deleteAsyncTasks clears them all before each new request is created.
     */
    private DownloadZones dZones = null;
    private DownloadProducts dProducts = null;
    private DownloadChosenProduct dChosen = null;
    private DownloadData dData = null;
    private DownloadDocument dDocument = null;
    private ProgressDialog syncProgressDialog;
    /**
     * Product saved by the previous sync, loaded in onCreate. While it is not null the spinner
     * builders select its zone, phase, type, block and name instead of the first entries. It is
     * cleared when the zone or phase lookup fails, when the user changes a selection, or once the
     * product spinner is built.
     */
    private Product lastChosenProduct;
    /**
     * Number of steps expected for the current checkbox choice, computed by getTotalItems; it is
     * only used in progress messages.
     */
    int totalItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync);

        // Obtenemos las referencias a la interfaz
        progressTV = findViewById(R.id.progress);
        lastSynchro = findViewById(R.id.last_synchro);
        synchroButton = findViewById(R.id.sync_now);
        layoutZones = findViewById(R.id.layoutZones);
        layoutPhases = findViewById(R.id.layoutPhases);
        layoutProductTypes = findViewById(R.id.layoutProductTypes);
        layoutBlocks = findViewById(R.id.layoutBlocks);
        layoutProducts = findViewById(R.id.layoutProducts);
        spinnerZones = findViewById(R.id.spinnerZones);
        spinnerPhases = findViewById(R.id.spinnerPhases);
        spinnerProductTypes = findViewById(R.id.spinnerProductTypes);
        spinnerBlocks = findViewById(R.id.spinnerBlocks);
        spinnerProducts = findViewById(R.id.spinnerProducts);
        arrowZones = findViewById(R.id.arrowZones);
        arrowPhases = findViewById(R.id.arrowPhases);
        arrowProductTypes = findViewById(R.id.arrowProductTypes);
        arrowBlocks = findViewById(R.id.arrowBlocks);
        arrowProducts = findViewById(R.id.arrowProducts);
        boxWorks = findViewById(R.id.box_works);
        boxSac = findViewById(R.id.box_sac);
        boxDelivery = findViewById(R.id.box_delivery);
        boxIncidences = findViewById(R.id.box_incidences);
        boxCleanings = findViewById(R.id.box_cleanings);
        boxCustomizations = findViewById(R.id.box_customizations);
        boxImages = findViewById(R.id.box_images);
        boxProducts = findViewById(R.id.box_products);

        // Ajustamos el tamaño de los iconos
        InterfaceUtils iu = new InterfaceUtils();
        // All five arrows are scaled to the text height of lastSynchro so the icons match the
        // label size.
        iu.scaleImageToTextHeight(arrowZones, ContextCompat.getDrawable(this, R.drawable.spinner_arrow), lastSynchro.getTextSize());
        iu.scaleImageToTextHeight(arrowPhases, ContextCompat.getDrawable(this, R.drawable.spinner_arrow), lastSynchro.getTextSize());
        iu.scaleImageToTextHeight(arrowProductTypes, ContextCompat.getDrawable(this, R.drawable.spinner_arrow), lastSynchro.getTextSize());
        iu.scaleImageToTextHeight(arrowBlocks, ContextCompat.getDrawable(this, R.drawable.spinner_arrow), lastSynchro.getTextSize());
        iu.scaleImageToTextHeight(arrowProducts, ContextCompat.getDrawable(this, R.drawable.spinner_arrow), lastSynchro.getTextSize());

        // The selection rows stay hidden until their data arrives; the products row keeps its
        // layout visibility. The sync button stays disabled until createSpinnerProducts has filled
        // the products list.
        layoutZones.setVisibility(View.GONE);
        layoutPhases.setVisibility(View.GONE);
        layoutProductTypes.setVisibility(View.GONE);
        layoutBlocks.setVisibility(View.GONE);
        SharedPreferencesHandler sh = new SharedPreferencesHandler(this);
        lastChosenProduct = sh.getLastChosenProductSync();

        synchroButton.setEnabled(false);
        synchroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                syncAllData();
            }
        });
        // These listeners drive the filter chain; spinnerProducts has none because its position is
        // read only when the sync starts.
        spinnerZones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                zonesTouched(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerPhases.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                phasesTouched(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerProductTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                typesTouched(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerBlocks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                blocksTouched(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // fillSpinners starts the first download; everything after it happens in task callbacks.
        checkAvailableMemory();
        fillSpinners();
    }

    /**
     * Spinner loading passes false so the back key cannot dismiss the wait dialog; the sync passes
     * true, and a cancel then runs cancelSync. Touching outside never cancels. The dialog is shown
     * only while the activity is alive, but it is returned either way so callers can still set its
     * message.
     */
    private ProgressDialog createProgressDialog(boolean cancelable) {
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setCancelable(cancelable);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelSync();
            }
        });
        if (!isFinishing() && !finishedActivity) {
            pDialog.show();
        }
        return pDialog;
    }

    /**
     * Writes the current free space reported by MemoryUtils into progressTV; every step method
     * calls it, so the label follows the sync as it runs.
     */
    private void checkAvailableMemory() {
        long freeBytes = MemoryUtils.getFreeSpace();
        progressTV.setText("DEBUG--Espacio disponible: " + freeBytes + " bytes");
    }

    /**
     * fillingSpinners true makes DownloadZones show a wait dialog and hand the JSON to
     * createSpinnerZones rather than to the sync chain.
     */
    private void fillSpinners() {
        // Verifica si hay conexión a Internet y escribe los datos en la base local
        DownloadZones dz = new DownloadZones();
        dz.fillingSpinners = true;
        dz.executeUI(new String[]{"tmdevelopments"});
    }

    /**
     * Only a real change of zone rebuilds the phase list and forgets the saved product; a callback
     * for the already selected position does nothing, which is why createSpinnerZones sets
     * zoneSelected before calling setSelection.
     */
    private void zonesTouched(int position) {
        if(position != zoneSelected) {
            zoneSelected = position;
            createSpinnerPhases(position);
            lastChosenProduct = null;
        }
    }

    /**
     * Unlike the zone handler, this always downloads the products of the phase at position, even
     * when it is unchanged, because the types, blocks and products spinners are all built from
     * that download.
     */
    private void phasesTouched(int position) {
        if(position != phaseSelected) {
            phaseSelected = position;
            lastChosenProduct = null;
        }
        String phaseid = allZones.get(zoneSelected).getPhases().get(position).getId();
        String url = "tmproperties?faseid=" + phaseid;
        // Verifica si hay conexión a Internet y escribe los datos en la base local
        DownloadProducts dp = new DownloadProducts();
        dp.fillingSpinners = true;
        dp.executeUI(new String[]{url});
    }

    /**
     * Reads the chosen label from the adapter and decides the next spinner: the all-types entry
     * builds blocks across every type, a type with blocks builds that type's blocks, and a type
     * without blocks goes straight to products.
     */
    private void typesTouched(int position) {
        String newType = spinnerProductTypes.getAdapter().getItem(position).toString();
        if(newType != typeSelected) {
            typeSelected = newType;
            lastChosenProduct = null;
        }
        if (typeSelected.equalsIgnoreCase(labelAllTypes)) {
            createSpinnerBlocks(productsJson, null);
        } else {
            // El tipo "Zona Común Fase" no tiene bloques, por lo que se pasa directamente a los productos
            if(blockExists(typeSelected)) {
                createSpinnerBlocks(productsJson, typeSelected);
            } else {
                // Clearing blockSelected makes syncAllData store a null block for this type.
                layoutBlocks.setVisibility(View.GONE);
                blockSelected = null;
                createSpinnerProducts(productsJson, typeSelected, null);
            }
        }
    }

    /**
     * Maps the four combinations of all-types and all-blocks onto createSpinnerProducts, passing
     * null for a missing filter. A concrete block loses its "Bloque " prefix first, because the
     * JSON filter uses the raw block name; for example "Bloque 3" is filtered as "3".
     */
    private void blocksTouched(int position) {
        String newBlock = spinnerBlocks.getAdapter().getItem(position).toString();
        if(newBlock != blockSelected) {
            blockSelected = newBlock;
            lastChosenProduct = null;
        }
        String modifiedBlockSelected;
        if(blockSelected.equalsIgnoreCase(labelAllBlocks)) {
            if (typeSelected.equalsIgnoreCase(labelAllTypes)) {
                createSpinnerProducts(productsJson, null, null);
            } else {
                createSpinnerProducts(productsJson, typeSelected, null);
            }
        } else {
            if (typeSelected.equalsIgnoreCase(labelAllTypes)) {
                modifiedBlockSelected = removeTitleFromBlock(blockSelected);
                createSpinnerProducts(productsJson, null, modifiedBlockSelected);
            } else {
                modifiedBlockSelected = removeTitleFromBlock(blockSelected);
                createSpinnerProducts(productsJson, typeSelected, modifiedBlockSelected);
            }
        }
    }

    /**
     * Parses the zones JSON, sorts it, fills the zone and phase spinners and, if a saved product
     * exists, preselects its zone and phase. A null parse result hides every selection row,
     * disables sync and shows an error whose OK button closes the activity.
     */
    private void createSpinnerZones(String jsonStr) {
        JsonHandler jh = new JsonHandler(this);
        final String allZonesName = "Todas las zonas";
        allZones = jh.readZonesJson(jsonStr);
        if(allZones != null) {
            // The "Todas las zonas" entry is sorted to the front, matched case-insensitively; the
            // other zones follow in case-sensitive String order of their names.
            Collections.sort(allZones, new Comparator<TMZone>() {
                @Override
                public int compare(TMZone z1, TMZone z2) {
                    if(z1.getName().equalsIgnoreCase(allZonesName)) {
                        return -1;
                    } else if(z2.getName().equalsIgnoreCase(allZonesName)) {
                        return 1;
                    } else {
                        return z1.getName().compareTo(z2.getName());
                    }
                }
            });
            // Sólo en el caso en que haya un producto guardado esta opción se activa
            //  1. Para seleccionar la zona guardada para el producto
            // Si la zona no existe en la lista actual se selecciona la primera y se borra el último
            // producto elegido
            if(lastChosenProduct != null && allZones != null) {
                zoneSelected = findZoneItemNumber(lastChosenProduct.getProductZone());
                if(zoneSelected == -1) {
                    zoneSelected = 0;
                    lastChosenProduct = null;
                }
            } else {
                // Si la opción está desactivada selecciona la primera zona
                zoneSelected = 0;
            }
            ZoneAdapter zoneAdapter = new ZoneAdapter(this, allZones);
            spinnerZones.setAdapter(zoneAdapter);
            spinnerZones.setSelection(zoneSelected);
            layoutZones.setVisibility(View.VISIBLE);
            // Cargar y mostrar las fases de la zona seleccionada
            phasesInSpinner = allZones.get(zoneSelected).getPhases();
            if(phasesInSpinner != null) {
                Collections.sort(phasesInSpinner, new Comparator<TMPhase>() {
                    @Override
                    public int compare(TMPhase p1, TMPhase p2) {
                        return p1.getName().compareTo(p2.getName());
                    }
                });
            }
            // findPhaseItemNumber searches the already sorted phasesInSpinner, so the index it
            // finds matches the adapter position.
            if(lastChosenProduct != null && phasesInSpinner != null) {
                phaseSelected = findPhaseItemNumber(lastChosenProduct.getProductPhase());
                if(phaseSelected == -1) {
                    phaseSelected = 0;
                    lastChosenProduct = null;
                }
            } else {
                // Si la opción está desactivada selecciona la primera fase
                phaseSelected = 0;
            }
            PhaseAdapter phaseAdapter = new PhaseAdapter(this, phasesInSpinner);
            spinnerPhases.setAdapter(phaseAdapter);
            spinnerPhases.setSelection(phaseSelected);
            layoutPhases.setVisibility(View.VISIBLE);
        } else {
            layoutZones.setVisibility(View.GONE);
            layoutPhases.setVisibility(View.GONE);
            layoutProductTypes.setVisibility(View.GONE);
            layoutBlocks.setVisibility(View.GONE);
            layoutProducts.setVisibility(View.GONE);
            synchroButton.setEnabled(false);
            // Muestra el mensaje de error
            showMessage("Error en la descarga, inténtelo en otro momento", true);
        }
    }

    /**
     * Used when the user picks another zone: phaseSelected goes back to 0 and no saved product is
     * consulted, since zonesTouched has already cleared it.
     */
    private void createSpinnerPhases(int index) {
        JsonHandler jh = new JsonHandler(this);
        phaseSelected = 0;
        phasesInSpinner = allZones.get(index).getPhases();
        if(phasesInSpinner != null) {
            Collections.sort(phasesInSpinner, new Comparator<TMPhase>() {
                @Override
                public int compare(TMPhase p1, TMPhase p2) {
                    return p1.getName().compareTo(p2.getName());
                }
            });
        }
        PhaseAdapter phaseAdapter = new PhaseAdapter(this, phasesInSpinner);
        spinnerPhases.setAdapter(phaseAdapter);
        layoutPhases.setVisibility(View.VISIBLE);
    }

    private void createSpinnerProductTypes(String jsonStr) {
        JsonHandler jh = new JsonHandler(this);
        typesInSpinner = jh.readProductTypesJson(jsonStr);
        if(typesInSpinner != null) {
            Collections.sort(typesInSpinner, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });
            productsJson = jsonStr;
            // Añadir la opción "Todo" al final del array
            typesInSpinner.add(labelAllTypes);
            int typeIndex = 0;
            if(lastChosenProduct != null) {
                typeIndex = findTypeItemNumber(lastChosenProduct.getProductType());
                // Unlike the zone and phase lookups, a missing type falls back to index 0 without
                // clearing lastChosenProduct, so the block and product spinners may still try to
                // restore it.
                if(typeIndex == -1) {
                    typeIndex = 0;
                }
            }
            typeSelected = typesInSpinner.get(typeIndex);
            ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.select_product_item, typesInSpinner);
            typeAdapter.setDropDownViewResource(R.layout.select_product_dropdown_item);
            spinnerProductTypes.setAdapter(typeAdapter);
            spinnerProductTypes.setSelection(typeIndex);
            layoutProductTypes.setVisibility(View.VISIBLE);
        } else {
            layoutProductTypes.setVisibility(View.GONE);
            layoutBlocks.setVisibility(View.GONE);
            layoutProducts.setVisibility(View.GONE);
            synchroButton.setEnabled(false);
            // Muestra el mensaje de error
            showMessage("Error en la descarga, inténtelo en otro momento", true);
        }
    }

    /**
     * The comparison ignores case, so any capitalisation of that one type counts as having no
     * blocks; every other type is treated as having blocks.
     */
    private boolean blockExists(String productType) {
        return !productType.equalsIgnoreCase("Zona Común Fase");
    }

    /**
     * Builds a new list rather than changing the input, so blocksInSpinner keeps the raw names for
     * findBlockItemNumber while the adapter shows the prefixed ones.
     */
    private ArrayList<String> addTitleToBlockNames(ArrayList<String> blocks) {
        ArrayList<String> modifiedBlocks = new ArrayList<>();
        for(int i = 0; i < blocks.size(); i++) {
            String newText = modifyBlockName(blocks.get(i));
            modifiedBlocks.add(newText);
        }
        return modifiedBlocks;
    }

    private String modifyBlockName(String name) {
        return "Bloque " + name;
    }

    /**
     * Inverse of modifyBlockName: 7 is the length of "Bloque ", so "Bloque 12" becomes "12". Text
     * without that exact prefix, such as the all-blocks label, is returned unchanged.
     */
    private String removeTitleFromBlock(String modifiedBlock) {
        if(modifiedBlock.startsWith("Bloque ")) {
            return modifiedBlock.substring(7);
        } else {
            return modifiedBlock;
        }
    }

    /**
     * A null type asks JsonHandler for the blocks of every type. The raw list is sorted, the
     * displayed list gets the "Bloque " prefix, and both lists get the all-blocks label appended
     * so their indexes stay aligned.
     */
    private void createSpinnerBlocks(String jsonStr, String type) {
        JsonHandler jh = new JsonHandler(this);
        blocksInSpinner = jh.readBlocksJson(jsonStr, type);
        if(blocksInSpinner != null) {
            // Compares numerically when both names parse as int, so "2" sorts before "10"; if
            // either does not parse, plain String order is used, which puts "10" before "2A".
            Collections.sort(blocksInSpinner, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    int n1, n2;
                    try {
                        n1 = Integer.parseInt(s1);
                        n2 = Integer.parseInt(s2);
                    } catch(NumberFormatException e) {
                        return s1.compareTo(s2);
                    }
                    return (int) Math.signum(n1 - n2);
                }
            });
            // The default selection skips leading blocks numbered 0 or below: for the sorted list
            // ["-1", "0", "3"] it picks index 2. It runs before the label is appended, and -1,
            // meaning no such block, falls back to 0.
            int blockIndex = findFirstNonNegativeBlock();
            if(blockIndex == -1) {
                blockIndex = 0;
            }
            ArrayList<String> modifiedBlocks = addTitleToBlockNames(blocksInSpinner);
            modifiedBlocks.add(labelAllBlocks);
            blocksInSpinner.add(labelAllBlocks);
            // A saved block overrides the default; it is matched against the raw names, which
            // share their indexes with modifiedBlocks.
            if(lastChosenProduct != null) {
                blockIndex = findBlockItemNumber(lastChosenProduct.getProductBlock());
                if(blockIndex == -1) {
                    blockIndex = 0;
                }
            }
            // blockSelected takes the displayed text, prefix included; blocksTouched and
            // syncAllData strip the prefix where a raw name is needed.
            blockSelected = modifiedBlocks.get(blockIndex).toString();
            ArrayAdapter<String> blockAdapter = new ArrayAdapter<>(SyncActivity.this, R.layout.select_product_item, modifiedBlocks);
            blockAdapter.setDropDownViewResource(R.layout.select_product_dropdown_item);
            spinnerBlocks.setAdapter(blockAdapter);
            spinnerBlocks.setSelection(blockIndex);
            layoutBlocks.setVisibility(View.VISIBLE);
        } else {
            layoutBlocks.setVisibility(View.GONE);
            layoutProducts.setVisibility(View.GONE);
            synchroButton.setEnabled(false);
            // Muestra el mensaje de error
            showMessage("Error en la descarga, inténtelo en otro momento", true);
        }
    }

    /**
     * Filters the current products JSON by type and block, where null means no filter, sorts the
     * products by name and appends a placeholder product carrying labelAllProducts. This success
     * branch is the only place the sync button is enabled.
     */
    private void createSpinnerProducts(String jsonStr, String productType, String block) {
        JsonHandler jh = new JsonHandler(SyncActivity.this);
        productsInSpinner = jh.getAllProducts(jsonStr, productType, block);
        if(productsInSpinner != null) {
            Collections.sort(productsInSpinner, new Comparator<Product>() {
                @Override
                public int compare(Product p1, Product p2) {
                    return p1.getName().compareTo(p2.getName());
                }
            });
            Product itemAllProducts = new Product("", 0L, labelAllProducts, 0, 0, null);
            productsInSpinner.add(itemAllProducts);
            int productIndex = 0;
            // The saved product is matched by name; syncAllData also saves the placeholder when
            // all products were chosen, so its label restores the last entry.
            if(lastChosenProduct != null) {
                productIndex = findProductItemNumber(lastChosenProduct.getName());
                if(productIndex == -1) {
                    productIndex = 0;
                }
                // Solamente se utiliza este producto la primera vez, para seleccionarlo en la nueva
                // lista que ahora se recreaba
                lastChosenProduct = null;
            }
            ProductAdapter productAdapter = new ProductAdapter(SyncActivity.this, productsInSpinner);
            spinnerProducts.setAdapter(productAdapter);
            spinnerProducts.setSelection(productIndex);
            layoutProducts.setVisibility(View.VISIBLE);
            synchroButton.setEnabled(true);
        } else {
            layoutProducts.setVisibility(View.GONE);
            synchroButton.setEnabled(false);
            // Muestra el mensaje de error
            showMessage("Error en la descarga, inténtelo en otro momento", true);
        }
    }

    /**
     * Case-insensitive linear search returning the first matching index, or -1 when none matches;
     * the other find methods follow the same rule on their own lists.
     */
    private int findZoneItemNumber(String txt) {
        for(int i = 0; i < allZones.size(); i++) {
            TMZone item = allZones.get(i);
            if(item.getName().equalsIgnoreCase(txt)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches phasesInSpinner, so it must run after that list is sorted for the index to match
     * the adapter.
     */
    private int findPhaseItemNumber(String txt) {
        for(int i = 0; i < phasesInSpinner.size(); i++) {
            TMPhase item = phasesInSpinner.get(i);
            if(item.getName().equalsIgnoreCase(txt)) {
                return i;
            }
        }
        return -1;
    }

    private int findTypeItemNumber(String txt) {
        for(int i = 0; i < typesInSpinner.size(); i++) {
            String item = typesInSpinner.get(i);
            if(item.equalsIgnoreCase(txt)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches the raw block names, which is why syncAllData removes the prefix before saving a
     * block.
     */
    private int findBlockItemNumber(String txt) {
        for(int i = 0; i < blocksInSpinner.size(); i++) {
            String item = blocksInSpinner.get(i);
            if(item.equalsIgnoreCase(txt)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first index whose name is not an integer or is an integer above 0; it returns -1
     * only when the list is empty or every entry is an integer of 0 or less.
     */
    private int findFirstNonNegativeBlock() {
        for(int i = 0; i < blocksInSpinner.size(); i++) {
            String s = blocksInSpinner.get(i);
            int value;
            try {
                value = Integer.parseInt(s);
            } catch(NumberFormatException e) {
                return i;
            }
            if(value > 0) {
                return i;
            }
        }
        return -1;
    }

    private int findProductItemNumber(String txt) {
        for(int i = 0; i < productsInSpinner.size(); i++) {
            Product item = productsInSpinner.get(i);
            if(item.getName().equalsIgnoreCase(txt)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Credentials are read through LoginHandler on every call; the checklist and incidence steps
     * pass them into the request bodies that DownloadData builds.
     */
    private String getUserName() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserName();
    }

    private String getPassword() {
        LoginHandler lh = new LoginHandler(this);
        return lh.getUserPassword();
    }

    /**
     * Only drops references and does not cancel anything; step methods call it before starting a
     * new task, so each field holds at most the task now running.
     */
    private void deleteAsyncTasks() {
        dZones = null;
        dProducts = null;
        dChosen = null;
        dData = null;
        dDocument = null;
    }

    /**
     * Reached through the sync dialog's cancel listener. The flag stops the next step call,
     * cancel(true) goes to whichever tasks are still referenced, and showMessage also dismisses
     * the progress dialog before telling the user.
     */
    private void cancelSync() {
        cancelRequested = true;
        if(dZones != null) {
            dZones.cancel(true);
        }
        if(dProducts != null) {
            dProducts.cancel(true);
        }
        if(dChosen != null) {
            dChosen.cancel(true);
        }
        if(dData != null) {
            dData.cancel(true);
        }
        if(dDocument != null) {
            dDocument.cancel(true);
        }
        showMessage("Descarga cancelada", false);
    }

    /**
     * The last spinner entry is the "all products" item appended by createSpinnerProducts.
     * Choosing it returns every product before it; any other position returns just that product.
     */
    private ArrayList<Product> getSelectedProducts() {
        ArrayList<Product> allProducts = new ArrayList<>();
        spinnerProducts.getSelectedItem().toString();
        int productIndex = spinnerProducts.getSelectedItemPosition();
        if(productIndex < productsInSpinner.size()-1) {
            allProducts.add(productsInSpinner.get(productIndex));
        } else {
            // Example: four products plus the placeholder at index 4 gives subList(0, 4), the four
            // real products. addAll copies them into a new list, so the result is unaffected when
            // the spinner list is rebuilt.
            allProducts.addAll(productsInSpinner.subList(0, productIndex));
        }
        return allProducts;
    }

    /**
     * Fixes the product list and counters for the whole run, saves the current choice for the next
     * visit and starts the step chain.
     */
    private void syncAllData() {
        productsToSync = getSelectedProducts();
        if(productsToSync != null && productsToSync.size() > 0) {
            // The entry at the spinner position, which is the placeholder when all products were
            // chosen, is tagged with the current zone, phase, type and raw block and saved, so the
            // spinners can restore this choice later.
            Product theProduct = productsInSpinner.get(spinnerProducts.getSelectedItemPosition());
            theProduct.setProductZone(allZones.get(zoneSelected).getName());
            theProduct.setProductPhase(phasesInSpinner.get(phaseSelected).getName());
            theProduct.setProductType(typeSelected);
            theProduct.setProductBlock(blockSelected == null ? null : removeTitleFromBlock(blockSelected));
            SharedPreferencesHandler sp = new SharedPreferencesHandler(this);
            sp.setLastChosenProductSync(theProduct);
        }
        // totalSubItems stays fixed for the run; every per-product step loops up to it.
        totalSubItems = productsToSync.size();

        // Starts at -1 because syncNextItem pre-increments it, so the first call runs case 0.
        currentItem = -1;
        itemNumberToShow = 0;
        totalItems = getTotalItems();
        cancelRequested = false;
        syncProgressDialog = createProgressDialog(true);
        syncNextItem();
    }

    /**
     * Advances to the next step and either starts it or, when its checkbox is off, recurses to the
     * following case. A started step returns at once; its task callback later comes back here once
     * that step's counter runs out. Example with only Works and Images checked: 0 skipped, 1 work
     * selection (PASO 1), 2 works checklist (PASO 2), 3 to 11 skipped, 12 works documents (PASO
     * 3), 13 to 17 skipped, 18 dismisses the dialog.
     */
    private void syncNextItem() {
        boolean repeat = false;
        switch(++currentItem) {
            case 0:     // All viviendas
                if(boxProducts.isChecked()) {
                    itemNumberToShow++;
                    syncAllZones();
                } else{
                    repeat = true;
                }
                break;
            // Work selection runs when any data box other than Images is checked, matching the
            // first check in getTotalItems.
            case 1:     // Selección de trabajos
                if(boxProducts.isChecked() || boxIncidences.isChecked() ||
                   boxWorks.isChecked() || boxSac.isChecked() || boxDelivery.isChecked() ||
                   boxCleanings.isChecked() || boxCustomizations.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncWorkSelection();
                } else {
                    repeat = true;
                }
                break;
            case 2:     // Obra
                if(boxWorks.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncChecklistsWorks();
                } else {
                    repeat = true;
                }
                break;
            case 3:     // Sac
                if(boxSac.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncChecklistsSac();
                } else {
                    repeat = true;
                }
                break;
            case 4:     // Entrega
                if(boxDelivery.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncChecklistsDelivery();
                } else {
                    repeat = true;
                }
                break;
            case 5:     // Limpieza
                if(boxCleanings.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncCleanings();
                } else {
                    repeat = true;
                }
                break;
            case 6:     // Personalización
                if(boxCustomizations.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncCustomizations();
                } else {
                    repeat = true;
                }
                break;
            // The reform step follows the customizations checkbox, as does its documents step in
            // case 17; getTotalItems counts both with 2 * factor.
            case 7:     // Reforma
                    if(boxCustomizations.isChecked()) {
                        itemNumberToShow++;
                        currentSubItem = -1;
                        syncReforms();
                    } else {
                        repeat = true;
                    }
                    break;
            case 8:     // Chapters
                if(boxIncidences.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncChapters();
                } else {
                    repeat = true;
                }
                break;
            case 9:     // Lists
                if(boxIncidences.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncLists();
                } else {
                    repeat = true;
                }
                break;
            case 10:    // Items
                if(boxIncidences.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncIncidences();
                } else {
                    repeat = true;
                }
                break;
            case 11:    // Item details
                if(boxIncidences.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = -1;
                    syncIncidenceDetails();
                } else {
                    repeat = true;
                }
                break;
            // Document steps start currentSubItem at 0 rather than -1 because they index the
            // product before advancing it, and currentDocument at -1 because it is
            // pre-incremented; true makes the first call read that product's document ids.
            case 12:    // Obra Documents
                if(boxImages.isChecked() && boxWorks.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = 0;
                    currentDocument = -1;
                    syncChecklistsWorksImages(true);
                } else {
                    repeat = true;
                }
                break;
            case 13:    // SAC Documents
                if (boxImages.isChecked() && boxSac.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = 0;
                    currentDocument = -1;
                    syncChecklistsSacImages(true);
                } else {
                    repeat = true;
                }
                break;
            case 14:    // Delivery Documents
                if (boxImages.isChecked() && boxDelivery.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = 0;
                    currentDocument = -1;
                    syncChecklistsDeliveryImages(true);
                } else {
                    repeat = true;
                }
                break;
            case 15:    // Limpiezas Documents
                if (boxImages.isChecked() && boxCleanings.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = 0;
                    currentDocument = -1;
                    syncCleaningImages(true);
                } else {
                    repeat = true;
                }
                break;
            case 16:    // Personalización Documents
                if (boxImages.isChecked() && boxCustomizations.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = 0;
                    currentDocument = -1;
                    syncCustomizationImages(true);
                } else {
                    repeat = true;
                }
                break;
            case 17:    // Reforma Documents
                if (boxImages.isChecked() && boxCustomizations.isChecked()) {
                    itemNumberToShow++;
                    currentSubItem = 0;
                    currentDocument = -1;
                    syncReformImages(true);
                } else {
                    repeat = true;
                }
                break;
            // Last step: only the progress dialog is closed, and no later case exists, so the
            // chain ends here.
            case 18:    // Finishing
                if (!isFinishing() && !finishedActivity && syncProgressDialog.isShowing()) {
                    syncProgressDialog.dismiss();
                }
                break;
        }
        if(repeat) {
            syncNextItem();
        }
    }

    /**
     * Counts the steps syncNextItem will run for the checked boxes. Example with every box
     * checked: 1 work selection + 1 products + 4 incidence steps + 2 each for works, SAC, delivery
     * and cleanings + 4 for customizations and reforms = 18, matching cases 0 to 17.
     */
    private int getTotalItems() {
        int total=0;
        if(boxProducts.isChecked() ||
           boxIncidences.isChecked() || boxWorks.isChecked() || boxSac.isChecked() ||
           boxDelivery.isChecked() || boxCleanings.isChecked() || boxCustomizations.isChecked()) {
            // La selección de trabajos se hace siempre que haya algo marcado
            total++;
        }
        if(boxProducts.isChecked()) {
            total++;
        }

        if(boxIncidences.isChecked()) {
            total += 4;
        }
        // Si se marcaron imágenes, cada tipo de datos suma una fase más para descargar sus documentos
        int factor=1;
        if(boxImages.isChecked()) {
            factor = 2;
        }
        if(boxWorks.isChecked()) {
            total += factor;
        }
        if(boxSac.isChecked()) {
            total += factor;
        }
        if(boxDelivery.isChecked()) {
            total += factor;
        }
        if(boxCleanings.isChecked()) {
            total += factor;
        }
        if(boxCustomizations.isChecked()) {
            total += 2 * factor;
        }
        return total;
    }

    /**
     * First hop of the products step: downloads the zones JSON again with fillingSpinners false,
     * so DownloadZones passes it to syncFirstPhase instead of rebuilding the spinners.
     */
    private void syncAllZones() {
        if (syncProgressDialog.isShowing()) {
            syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                    ": VIVIENDAS" + "\n" + "Leyendo listado de fases");
        }
        dZones = new DownloadZones();
        dZones.fillingSpinners = false;
        dZones.executeUpload(new String[]{"tmdevelopments"});
    }

    /**
     * Builds parallel phaseNames and phaseIds lists from the zones JSON, one id per name, then
     * starts the per-phase loop at -1 so the pre-increment in syncNextPhase reaches index 0.
     */
    private void syncFirstPhase(String jsonStr) {
        JsonHandler jh = new JsonHandler(this);
        phaseNames = jh.readPhasesJson(jsonStr, -1);
        phaseIds = new ArrayList<>();
        totalPhases = phaseNames.size();
        for (int i = 0; i < totalPhases; i++) {
            phaseIds.add(jh.readPhaseId(jsonStr, 0, i));
        }
        currentPhase = -1;
        syncNextPhase();
    }

    /**
     * Each call downloads one phase's products with fillingSpinners false, and
     * DownloadProducts.onPostExecute calls this again. Example with 3 phases: calls at indexes 0,
     * 1 and 2 download, and the fourth call sees 3 and hands over to syncNextItem.
     */
    private void syncNextPhase() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentPhase < totalPhases) {
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": VIVIENDAS" + "\n" + "Descargando " +
                        (currentPhase + 1) + "/" + totalPhases + ": " +
                        phaseNames.get(currentPhase));
            }
            String url = "tmproperties?faseid=" + phaseIds.get(currentPhase);
            deleteAsyncTasks();
            dProducts = new DownloadProducts();
            dProducts.fillingSpinners = false;
            dProducts.executeUpload(new String[]{url});
        } else {
            syncNextItem();
        }
    }

    /**
     * Posts the user's credentials and each product's orcId to tmSeleccionTrabajo, one product per
     * hop; DownloadChosenProduct.onPostExecute calls back here until currentSubItem reaches
     * totalSubItems.
     */
    private void syncWorkSelection() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": TRABAJOS PENDIENTES" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmSeleccionTrabajo";
            LoginHandler lh = new LoginHandler(this);
            String userName = lh.getUserName();
            String userPassword = lh.getUserPassword();
            deleteAsyncTasks();
            dChosen = new DownloadChosenProduct();
            dChosen.executeUI(new String[]{url, userName, userPassword, "" + product.getOrcId()});
        } else {
            syncNextItem();
        }
    }

    /**
     * Per-product loop shared by the data steps: currentSubItem starts at -1 and is
     * pre-incremented, DownloadData with this dataType calls back here after each reply, and the
     * call that reaches totalSubItems moves to the next step. The five params become the url, the
     * credentials, the product id and the section of the posted JSON.
     */
    private void syncChecklistsWorks() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": CHECKLIST OBRA" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmchecklist?itemid=" + product.getId() + "&sacobra=OBRA";
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = CHECKLIST_TYPE_WORKS;
            dData.executeUI(new String[]{url, getUserName(), getPassword(), product.getId(), "OBRA"});
        } else {
            syncNextItem();
        }
    }

    /**
     * Same loop as syncChecklistsWorks with the SAC section; readDocumentIds rebuilds this same
     * url to find the stored reply.
     */
    private void syncChecklistsSac() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": CHECKLIST SAC" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmchecklist?itemid=" + product.getId() + "&sacobra=SAC";
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = CHECKLIST_TYPE_SAC;
            dData.executeUI(new String[]{url, getUserName(), getPassword(), product.getId(), "SAC"});
        } else {
            syncNextItem();
        }
    }

    /**
     * Same loop as syncChecklistsWorks with the ENTREGA section, again mirrored by the url that
     * readDocumentIds builds.
     */
    private void syncChecklistsDelivery() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": CHECKLIST ENTREGA" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmchecklist?itemid=" + product.getId() + "&sacobra=ENTREGA";
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = CHECKLIST_TYPE_DELIVERY;
            dData.executeUI(new String[]{url, getUserName(), getPassword(), product.getId(), "ENTREGA"});
        } else {
            syncNextItem();
        }
    }

    /**
     * Only the url is passed, so DownloadData fetches it with a plain GET; the request is keyed by
     * orcId, and readDocumentIds later builds the same url.
     */
    private void syncCleanings() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": LIMPIEZAS" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmLimpiezas?itemid=" + product.getOrcId();
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = CHECKLIST_TYPE_CLEANINGS;
            dData.executeUI(new String[]{url});
        } else {
            syncNextItem();
        }
    }

    /**
     * Plain GET keyed by the product id, mirrored by readDocumentIds for the customization
     * documents step.
     */
    private void syncCustomizations() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": PERSONALIZACIONES" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmPersonalizacion?itemid=" + product.getId();
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = CHECKLIST_TYPE_CUSTOMIZATIONS;
            dData.executeUI(new String[]{url});
        } else {
            syncNextItem();
        }
    }

    /**
     * Plain GET keyed by the product id, mirrored by readDocumentIds for the reform documents
     * step.
     */
    private void syncReforms() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": REFORMAS" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmReformas?itemid=" + product.getId();
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = CHECKLIST_TYPE_REFORMS;
            dData.executeUI(new String[]{url});
        } else {
            syncNextItem();
        }
    }

    /**
     * Not per product: comparing against 1 instead of totalSubItems makes the first call download
     * the chapter list once and the second call move on, whatever the number of products.
     */
    private void syncChapters() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < 1) {
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": CAPÍTULOS (INCIDENCIAS)");
            }
            String url = "tmCapituloSubcapitulo";
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = INCIDENCE_CHAPTERS;
            dData.executeUI(new String[]{url});
        } else {
            syncNextItem();
        }
    }

    private void syncLists() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": LISTAS (INCIDENCIAS)" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            // The incidence and cleaning steps key their requests by getOrcId(), while the
            // checklist, customization and reform steps use getId().
            String url = "tmSACHRListasNumeroSinGrupo?itemid=" + product.getOrcId();
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = INCIDENCE_LISTS;
            dData.executeUI(new String[]{url});
        } else {
            syncNextItem();
        }
    }

    /**
     * The only incidence step that posts: the orcId is passed as text and DownloadData parses it
     * back with Long.parseLong for the request body.
     */
    private void syncIncidences() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": INCIDENCIAS" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmSacIncidencias?itemid=" + product.getOrcId();
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = INCIDENCE_ITEMS;
            dData.executeUI(new String[]{url, getUserName(), getPassword(), String.valueOf(product.getOrcId())});
        } else {
            syncNextItem();
        }
    }

    /**
     * Plain download per product keyed by orcId; it is the last of the four incidence steps that
     * getTotalItems counts.
     */
    private void syncIncidenceDetails() {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (++currentSubItem < totalSubItems) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": DETALLES INCIDENCIAS" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmSacIncidenciasDetalles?itemid=" + product.getOrcId();
            deleteAsyncTasks();
            dData = new DownloadData();
            dData.dataType = INCIDENCE_DETAIL_ITEMS;
            dData.executeUI(new String[]{url});
        } else {
            syncNextItem();
        }
    }

    /**
     * Downloads every file of each product's works checklist. With true it reads the file ids of
     * the product at currentSubItem; each DownloadDocument callback calls back with false for the
     * next id. When the ids run out, currentDocument resets and currentSubItem advances to the
     * next product or to syncNextItem. Example: two products with 3 and 0 files gives 3 downloads,
     * then reads the second product's empty list and moves on.
     */
    private void syncChecklistsWorksImages(boolean readDocumentIds) {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        // The currentSubItem bound keeps readDocumentIds from indexing past the end of
        // productsToSync.
        if (readDocumentIds && currentSubItem < totalSubItems) {
            documentIds = readDocumentIds(CHECKLIST_TYPE_WORKS, currentSubItem);
        }
        if (++currentDocument < documentIds.size()) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": DOCUMENTOS CHECKLIST OBRA" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmfile?fileid=" + String.valueOf(documentIds.get(currentDocument)) + "&thumbnail=0";
            deleteAsyncTasks();
            dDocument = new DownloadDocument();
            dDocument.dataType = CHECKLIST_TYPE_WORKS;
            dDocument.executeUI(new String[]{url});
        } else {
            currentDocument = -1;
            if (++currentSubItem == totalSubItems) {
                syncNextItem();
            } else {
                syncChecklistsWorksImages(true);
            }
        }
    }

    /**
     * Same document loop as syncChecklistsWorksImages, over the SAC checklist ids.
     */
    private void syncChecklistsSacImages(boolean readDocumentIds) {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (readDocumentIds && currentSubItem < totalSubItems) {
            documentIds = readDocumentIds(CHECKLIST_TYPE_SAC, currentSubItem);
        }
        if (++currentDocument < documentIds.size()) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": DOCUMENTOS CHECKLIST SAC" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmfile?fileid=" + String.valueOf(documentIds.get(currentDocument)) + "&thumbnail=0";
            deleteAsyncTasks();
            dDocument = new DownloadDocument();
            dDocument.dataType = CHECKLIST_TYPE_SAC;
            dDocument.executeUI(new String[]{url});
        } else {
            currentDocument = -1;
            if (++currentSubItem == totalSubItems) {
                syncNextItem();
            } else {
                syncChecklistsSacImages(true);
            }
        }
    }

    /**
     * Same document loop as syncChecklistsWorksImages, over the delivery checklist ids.
     */
    private void syncChecklistsDeliveryImages(boolean readDocumentIds) {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (readDocumentIds && currentSubItem < totalSubItems) {
            documentIds = readDocumentIds(CHECKLIST_TYPE_DELIVERY, currentSubItem);
        }
        if (++currentDocument < documentIds.size()) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": DOCUMENTOS CHECKLIST ENTREGA" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmfile?fileid=" + String.valueOf(documentIds.get(currentDocument)) + "&thumbnail=0";
            deleteAsyncTasks();
            dDocument = new DownloadDocument();
            dDocument.dataType = CHECKLIST_TYPE_DELIVERY;
            dDocument.executeUI(new String[]{url});
        } else {
            currentDocument = -1;
            if (++currentSubItem == totalSubItems) {
                syncNextItem();
            } else {
                syncChecklistsDeliveryImages(true);
            }
        }
    }

    /**
     * Same document loop as syncChecklistsWorksImages, over the cleaning ids found by orcId.
     */
    private void syncCleaningImages(boolean readDocumentIds) {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (readDocumentIds && currentSubItem < totalSubItems) {
            documentIds = readDocumentIds(CHECKLIST_TYPE_CLEANINGS, currentSubItem);
        }
        if (++currentDocument < documentIds.size()) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": DOCUMENTOS LIMPIEZAS" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmfile?fileid=" + String.valueOf(documentIds.get(currentDocument)) + "&thumbnail=0";
            deleteAsyncTasks();
            dDocument = new DownloadDocument();
            dDocument.dataType = CHECKLIST_TYPE_CLEANINGS;
            dDocument.executeUI(new String[]{url});
        } else {
            currentDocument = -1;
            if (++currentSubItem == totalSubItems) {
                syncNextItem();
            } else {
                syncCleaningImages(true);
            }
        }
    }

    /**
     * Same document loop as syncChecklistsWorksImages, over the customization ids.
     */
    private void syncCustomizationImages(boolean readDocumentIds) {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (readDocumentIds && currentSubItem < totalSubItems) {
            documentIds = readDocumentIds(CHECKLIST_TYPE_CUSTOMIZATIONS, currentSubItem);
        }
        if (++currentDocument < documentIds.size()) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": DOCUMENTOS PERSONALIZACIONES" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmfile?fileid=" + String.valueOf(documentIds.get(currentDocument)) + "&thumbnail=0";
            deleteAsyncTasks();
            dDocument = new DownloadDocument();
            dDocument.dataType = CHECKLIST_TYPE_CUSTOMIZATIONS;
            dDocument.executeUI(new String[]{url});
        } else {
            currentDocument = -1;
            if (++currentSubItem == totalSubItems) {
                syncNextItem();
            } else {
                syncCustomizationImages(true);
            }
        }
    }

    /**
     * Same document loop as syncChecklistsWorksImages, over the reform ids; its completion in case
     * 17 leads to the final step.
     */
    private void syncReformImages(boolean readDocumentIds) {
        if(cancelRequested) {
            return;
        }
        checkAvailableMemory();
        if (readDocumentIds && currentSubItem < totalSubItems) {
            documentIds = readDocumentIds(CHECKLIST_TYPE_REFORMS, currentSubItem);
        }
        if (++currentDocument < documentIds.size()) {
            Product product = productsToSync.get(currentSubItem);
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.setMessage("PASO " + itemNumberToShow + " DE " + totalItems +
                        ": DOCUMENTOS REFORMAS" + "\n " +
                        (currentSubItem + 1) + "/" + totalSubItems + ": " + product.getName());
            }
            String url = "tmfile?fileid=" + String.valueOf(documentIds.get(currentDocument)) + "&thumbnail=0";
            deleteAsyncTasks();
            dDocument = new DownloadDocument();
            dDocument.dataType = CHECKLIST_TYPE_REFORMS;
            dDocument.executeUI(new String[]{url});
        } else {
            currentDocument = -1;
            if (++currentSubItem == totalSubItems) {
                syncNextItem();
            } else {
                syncReformImages(true);
            }
        }
    }

    /**
     * Rebuilds the url that the matching data step used and calls ServiceHandler.loadJson with it
     * and the same empty third argument that DownloadData passed to saveJson, so it looks up the
     * reply that step stored. File ids from every parsed item are concatenated in item order. This
     * runs directly inside the calling step method rather than in a TaskRunner.
     */
    private ArrayList<Long> readDocumentIds(int dataType, int subItem) {
        String url = "";
        Product product = productsToSync.get(subItem);
        switch(dataType) {
            case CHECKLIST_TYPE_WORKS:
            case CHECKLIST_TYPE_SAC:
            case CHECKLIST_TYPE_DELIVERY:
                // The section suffix matches the one sent by syncChecklistsWorks,
                // syncChecklistsSac or syncChecklistsDelivery, so the url equals the one their
                // reply was saved under.
                url = "tmchecklist?itemid=" + product.getId() + "&sacobra=";
                if(dataType == CHECKLIST_TYPE_WORKS) {
                    url = url + "OBRA";
                } else if(dataType == CHECKLIST_TYPE_SAC) {
                    url = url + "SAC";
                } else if(dataType == CHECKLIST_TYPE_DELIVERY) {
                    url = url + "ENTREGA";
                }
                break;
            case CHECKLIST_TYPE_CLEANINGS:
                url = "tmLimpiezas?itemid=" + product.getOrcId();
                break;
            case CHECKLIST_TYPE_CUSTOMIZATIONS:
                url = "tmPersonalizacion?itemid=" + product.getId();
                break;
            case CHECKLIST_TYPE_REFORMS:
                url = "tmReformas?itemid=" + product.getId();
                break;
        }
        ServiceHandler sh = new ServiceHandler(this);
        String jsonStr = sh.loadJson(this, url, "");
        jsonStr = sh.removeDate(jsonStr);
        JsonHandler jh = new JsonHandler(this);
        ArrayList<Long> documentIds = new ArrayList<>();
        switch(dataType) {
            case CHECKLIST_TYPE_WORKS:
            case CHECKLIST_TYPE_SAC:
            case CHECKLIST_TYPE_DELIVERY:
                {
                    ArrayList<ChecklistItem> chItems = jh.extractChecklistJson(jsonStr);
                    for (int i = 0; i < chItems.size(); i++) {
                        documentIds.addAll(chItems.get(i).getFilesId());
                    }
                }
                break;
            case CHECKLIST_TYPE_CLEANINGS:
                {
                    ArrayList<CleaningItem> clItems = jh.extractCleaningsJson(jsonStr);
                    for (int i = 0; i < clItems.size(); i++) {
                        documentIds.addAll(clItems.get(i).getFilesId());
                    }
                }
                break;
            case CHECKLIST_TYPE_CUSTOMIZATIONS:
                {
                    ArrayList<CustomizingItem> cuItems = jh.extractCustomizingsJson(jsonStr);
                    for (int i = 0; i < cuItems.size(); i++) {
                        documentIds.addAll(cuItems.get(i).getFilesId());
                    }
                }
                break;
            case CHECKLIST_TYPE_REFORMS:
                {
                    ArrayList<CustomizingItem> reItems = jh.extractReformsJson(jsonStr);
                    for (int i = 0; i < reItems.size(); i++) {
                        documentIds.addAll(reItems.get(i).getFilesId());
                    }
                }
                break;
        }
        return documentIds;
    }

    /**
     * Used for download errors and for cancellation. Any showing sync dialog is dismissed first,
     * which leaves the step chain idle. With fillingSpinners true the OK button finishes the
     * activity, since the selection screen has no data to work with; otherwise OK only closes the
     * alert.
     */
    private void showMessage(String message, boolean fillingSpinners) {
        if(syncProgressDialog != null && !isFinishing() && !finishedActivity && syncProgressDialog.isShowing()) {
            syncProgressDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sincronización no completada");
        builder.setMessage(message);
        if(fillingSpinners) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            builder.setPositiveButton("OK", null);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Serves both the spinner load and the products step; fillingSpinners must be set before
     * execution because onPreExecute and onPostExecute both read it.
     */
    private class DownloadZones extends TaskRunner<String, String> {

        public boolean fillingSpinners;
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(fillingSpinners) {
                pDialog = createProgressDialog(false);
                pDialog.setMessage("Por favor, espere");
            }
        }

        /**
         * Returns null when offline or when the download yields null, which onPostExecute reports
         * as an error; a successful reply is saved under its url before it is returned.
         */
        @Override
        protected String doInBackground(String... params) {
            if(!fillingSpinners) {
                TMprint.d(SyncActivity.this, "TM", "SYNC: " + params[0]);
            }
            ServiceHandler sh = new ServiceHandler(SyncActivity.this);
            boolean online = sh.internetConnection();
            String url = params[0];
            if(online) {
                String jsonData = sh.downloadUrl(url);
                if(jsonData != null) {
                    sh.saveJson(SyncActivity.this, url, jsonData, "");
                    return jsonData;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            // Cerramos el ProgressDialog que se había mostrado
            if(fillingSpinners && pDialog != null && !isFinishing() && !finishedActivity && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Spinner mode builds the zone and phase spinners; sync mode starts the per-phase
            // product downloads.
            if(jsonStr != null) {
                if(fillingSpinners) {
                    createSpinnerZones(jsonStr);
                } else {
                    syncFirstPhase(jsonStr);
                }
            } else { // Error en la descarga
                // Muestra el mensaje de error
                SyncActivity.this.showMessage("Error en la descarga, inténtelo en otro momento", fillingSpinners);
            }
        }
    }

    /**
     * Same two modes as DownloadZones, but the spinner mode builds the product types from a
     * phase's products JSON and the sync mode continues the phase loop.
     */
    private class DownloadProducts extends TaskRunner<String, String> {

        boolean fillingSpinners;
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(fillingSpinners) {
                pDialog = createProgressDialog(false);
                pDialog.setMessage("Por favor, espere");
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if(!fillingSpinners) {
                TMprint.d(SyncActivity.this, "TM", "SYNC: " + params[0]);
            }
            ServiceHandler sh = new ServiceHandler(SyncActivity.this);
            boolean online = sh.internetConnection();
            String url = params[0];
            if(online) {
                String jsonStr = sh.downloadUrl(url);
                if(jsonStr != null) {
                    sh.saveJson(SyncActivity.this, url, jsonStr, "");
                    return jsonStr;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            // Cerramos el ProgressDialog que se había mostrado
            if(fillingSpinners && pDialog != null && !isFinishing() && !finishedActivity && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if(jsonStr != null) {
                if(fillingSpinners) {
                    createSpinnerProductTypes(jsonStr);
                } else {
                    // The JSON was already saved in doInBackground, so sync mode only needs to
                    // start the next phase.
                    syncNextPhase();
                }
            } else { // Error en la descarga
                showMessage("Error en la descarga, inténtelo en otro momento", fillingSpinners);
            }
        }
    }

    /**
     * Posts the work-selection request for one product; params are the url, user name, password
     * and orcId. The reply is saved with the orcId as the extra saveJson argument, where the other
     * tasks pass an empty string.
     */
    private class DownloadChosenProduct extends TaskRunner<String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            TMprint.d(SyncActivity.this, "TM", "SYNC: " + params[0]);
            ServiceHandler sh = new ServiceHandler(SyncActivity.this);
            boolean online = sh.internetConnection();
            String url = params[0];
            if(online) {
                JsonHandler jh = new JsonHandler(SyncActivity.this);
                String jsonPost = jh.createProductSelectedJson(params[1], params[2], Long.parseLong(params[3]));
                String jsonStr = sh.uploadToServer(jsonPost, url, "", ServiceHandler.RETURN_TYPE_JSON);
                if(jsonStr != null) {
                    sh.saveJson(SyncActivity.this, url, jsonStr, params[3]);
                    return jsonStr;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            // Any failure stops the chain with a message that leaves the activity open.
            if(jsonStr != null) {
                syncWorkSelection();
            } else { // Error en la descarga
                // Muestra el mensaje de error
                SyncActivity.this.showMessage("Error en la descarga, inténtelo en otro momento", false);
            }
        }
    }

    /**
     * Runs one request of a data step; dataType, set before execution, selects how the request is
     * made and which step method continues the loop.
     */
    private class DownloadData extends TaskRunner<String, String> {

        public int dataType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonStr;
            TMprint.d(SyncActivity.this, "TM", "SYNC: " + params[0]);
            ServiceHandler sh = new ServiceHandler(SyncActivity.this);
            boolean online = sh.internetConnection();
            String url = params[0];
            if(online) {
                // Checklists post the credentials, product id and section and expect a JSON array;
                // incidence items post the credentials and orcId and expect a one-item JSON array;
                // every other type is a plain GET.
                switch(dataType) {
                    case CHECKLIST_TYPE_WORKS:
                    case CHECKLIST_TYPE_SAC:
                    case CHECKLIST_TYPE_DELIVERY:
                        JsonHandler jh = new JsonHandler(SyncActivity.this);
                        String jsonPost = jh.createChecklistPostJson(params[1], params[2], params[3], params[4]);
                        jsonStr = sh.uploadToServer(jsonPost, url, "", ServiceHandler.RETURN_TYPE_JSONARRAY);
                        break;
                    case INCIDENCE_ITEMS:
                        jh = new JsonHandler(SyncActivity.this);
                        jsonPost = jh.createIncidenceNumberJson(params[1], params[2], Long.parseLong(params[3]));
                        jsonStr = sh.uploadToServer(jsonPost, url, "", ServiceHandler.RETURN_TYPE_ONE_ITEM_JSONARRAY);
                        break;
                    default:
                        jsonStr = sh.downloadUrl(url);
                        break;
                }
                if(jsonStr != null) {
                    sh.saveJson(SyncActivity.this, url, jsonStr, "");
                    return jsonStr;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            // Each case re-enters the step that started this task, which pre-increments
            // currentSubItem to reach the next product or ends the step.
            if(jsonStr != null) {
                switch(dataType) {
                    case CHECKLIST_TYPE_WORKS:
                        syncChecklistsWorks();
                        break;
                    case CHECKLIST_TYPE_SAC:
                        syncChecklistsSac();
                        break;
                    case CHECKLIST_TYPE_DELIVERY:
                        syncChecklistsDelivery();
                        break;
                    case CHECKLIST_TYPE_CLEANINGS:
                        syncCleanings();
                        break;
                    case CHECKLIST_TYPE_CUSTOMIZATIONS:
                        syncCustomizations();
                        break;
                    case CHECKLIST_TYPE_REFORMS:
                        syncReforms();
                        break;
                    case INCIDENCE_CHAPTERS:
                        syncChapters();
                        break;
                    case INCIDENCE_LISTS:
                        syncLists();
                        break;
                    case INCIDENCE_ITEMS:
                        syncIncidences();
                        break;
                    case INCIDENCE_DETAIL_ITEMS:
                        syncIncidenceDetails();
                        break;
                }
            } else { // Error en la descarga
                // Muestra el mensaje de error
                SyncActivity.this.showMessage("Error en la descarga, inténtelo en otro momento", false);
            }
        }
    }

    /**
     * Downloads one file through ServiceHandler and stores it with saveDocument before returning
     * it.
     */
    private class DownloadDocument extends TaskRunner<String, ChecklistDocument> {

        public int dataType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ChecklistDocument doInBackground(String... params) {
            TMprint.d(SyncActivity.this, "TM", "SYNC: " + params[0]);
            ServiceHandler sh = new ServiceHandler(SyncActivity.this);
            boolean online = sh.internetConnection();
            String url = params[0];
            if(online) {
                ChecklistDocument doc = sh.downloadDocument(url);
                if(doc != null) {
                    sh.saveDocument(SyncActivity.this, doc);
                    return doc;
                }
            }
            return null;
        }

        /**
         * The result is not checked: a missing or failed document still continues with the next
         * id, so a single file does not halt the documents step.
         */
        @Override
        protected void onPostExecute(ChecklistDocument doc) {
            super.onPostExecute(doc);
            switch(dataType) {
                case CHECKLIST_TYPE_WORKS:
                    syncChecklistsWorksImages(false);
                    break;
                case CHECKLIST_TYPE_SAC:
                    syncChecklistsSacImages(false);
                    break;
                case CHECKLIST_TYPE_DELIVERY:
                    syncChecklistsDeliveryImages(false);
                    break;
                case CHECKLIST_TYPE_CLEANINGS:
                    syncCleaningImages(false);
                    break;
                case CHECKLIST_TYPE_CUSTOMIZATIONS:
                    syncCustomizationImages(false);
                    break;
                case CHECKLIST_TYPE_REFORMS:
                    syncReformImages(false);
                    break;
            }
        }
    }
}
