/*
 * Lets the user draw freehand strokes over an image and save the result as a JPEG. onCreate loads
 * the image named by the launching intent into an ImageView. It places a DrawingView over it in a
 * layout whose margins are then fitted to the image's aspect ratio. Every stroke point and colour
 * change is appended as a float triple to drawingActions; undo, redo and state restore all blank
 * the canvas and replay a prefix of that log through the same touch methods. Saving crops and
 * scales the drawing layer onto the image, writes it to internal storage and returns its name with
 * the caller's position extra.
 */
package com.alsara.tm.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.alsara.tm.R;
import com.alsara.tm.dialogs.ChooseColorDialog;
import com.alsara.tm.handlers.ImageHandler;
import com.alsara.tm.utils.TMprint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class DrawActivity extends BaseActivity {

    /**
     * Request code sent with the colour picker and checked in onActivityResult.
     */
    private static final int REQUEST_CHOOSE_COLOR = 0;

    DrawingView dv;
    /**
     * Stroke paint shared by the view's onDraw and touch_up; apart from the reset in
     * restoreDrawing, its colour changes only through doChangeColor, which also logs it.
     */
    private Paint mPaint;

    ImageView backgroundImage;
    ImageButton deleteButton;
    ImageButton colorButton;
    ImageButton undoButton;
    ImageButton redoButton;
    Button saveButton;
    LinearLayout layout;

    /**
     * Opaque green; the colour every replay starts from before any logged colour change.
     */
    int initialColor = 0xFF00FF00;

    /**
     * The log holds 3 * maxActions floats, 36000, while limitActions, 10000, is compared with
     * drawingItem, a float count, so the limit trips with most of the array still free for the
     * stroke in progress.
     */
    int maxActions = 12000;
    int limitActions = maxActions * 5 / 6;
    /**
     * Action log of triples: (r, g, b) with r >= 0 for a colour change, (-1, x, y) stroke start,
     * (-2, x, y) move, (-3, 0, 0) stroke end. A -4 may sit in the first unused slot as an end
     * marker for redo.
     */
    float[] drawingActions;
    /**
     * Number of floats logged and index of the next free slot; every write adds three, so it stays
     * a multiple of 3.
     */
    int drawingItem;
    /**
     * Undos not yet redone; a new touch-down resets it to zero, which drops any redo.
     */
    int undoneActions;

    /**
     * Size of the loaded bitmap before any downscaling; 0 until showImage succeeds, which
     * correctMarginsIfNeeded treats as not ready.
     */
    int bitmapHeight, bitmapWidth;

    /**
     * Set once the log passes limitActions; onTouchEvent then ignores touches until deleteDrawing
     * clears it.
     */
    boolean limitReached = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);

        backgroundImage = findViewById(R.id.backgroundImage);
        layout = findViewById(R.id.layout);

        // The saved bundle is handed to the view, which replays it in onSizeChanged at first
        // layout, after onCreate has returned and drawingActions below exists.
        dv = new DrawingView(this, savedInstanceState);
        // The drawing cache is what saveDrawing reads as the lines layer.
        dv.setDrawingCacheEnabled(true);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(initialColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        layout.addView(dv);
        // showImage fills bitmapWidth and bitmapHeight, which the layout listener below needs to
        // compute the margins.
        showImage();

        // Delete button behavior
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteDrawing();
            }
        });

        // Change color button behavior
        colorButton = findViewById(R.id.colorButton);
        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeColor();
            }
        });

        // Save button behavior
        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveDrawing();
            }
        });

        // Undo button behavior
        undoButton = findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                undoAction();
            }
        });

        // Redo button behavior
        redoButton = findViewById(R.id.redoButton);
        redoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                redoAction();
            }
        });

        // Fresh, empty log; a saved log is copied into it by the replay in onSizeChanged.
        drawingActions = new float[3 * maxActions];
        drawingItem = 0;
        undoneActions = 0;

        // Each layout pass refits the margins; applying new margins causes another pass, which
        // stops once the ratios agree within the tolerance in correctMarginsIfNeeded.
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d("TM", "Layout change: ");
                Log.d("TM", "Left: " + left + " (before: " + oldLeft + ")");
                Log.d("TM", "Right: " + right + " (before: " + oldRight + ")");
                Log.d("TM", "Top: " + top + " (before: " + oldTop + ")");
                Log.d("TM", "Bottom: " + bottom + " (before: " + oldBottom + ")");

                correctMarginsIfNeeded(left, top, right, bottom);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the log and its length are saved; undoneActions and limitReached start from their
        // defaults after a restore.
        savedInstanceState.putFloatArray("DRAWING_ACTIONS", drawingActions);
        savedInstanceState.putInt        ("DRAWING_ITEM", drawingItem);

        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public void onBackPressed() {
        // A non-empty log, colour changes included, counts as unsaved work; after undoing
        // everything drawingItem is 0 and back exits at once.
        if(drawingItem > 0) {
            confirmDiscardChanges();
        } else {
            finish();
        }
    }

    private void confirmDiscardChanges() {
        // Confirming finishes without setResult, so the caller receives no new image; the negative
        // button has no listener and only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(DrawActivity.this);

        builder.setTitle(R.string.discard_title);
        String message = getString(R.string.discard_message_draw);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.discard_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DrawActivity.this.finish();
            }
        });

        builder.setNegativeButton(R.string.discard_no, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sets margins on the drawing layout so its box has the bitmap's aspect ratio, centred with
     * equal margins on two opposite sides. Example: bitmap 4000x3000 (ratio 1.333) in a 1080x1920
     * box (0.5625): the image is relatively wider, so a height of 1080 / 1.333 = 810 fits, leaving
     * 1920 - 810 = 1110, split as top 555 and bottom 555.
     */
    private void correctMarginsIfNeeded(int left, int top, int right, int bottom) {
        float width, height;

        width = right - left;
        height = bottom - top;

        if(bitmapHeight == 0) return;                       // Not yet initialized
        if(bottom - top == 0) return;                       // Not yet initialized

        float imageRatio = (float) bitmapWidth / bitmapHeight;
        if(imageRatio == 0) return;                         // Not yet initialized (probably)
        float viewRatio = width / height;

        // This tolerance ends the layout loop: once the margins apply, the next call sees
        // near-equal ratios and returns without changing the layout.
        float delta = Math.abs(imageRatio - viewRatio);
        if(delta < 0.01f) return;                                  // Almost equal

        int topMargin = 0;
        int bottomMargin = 0;
        int rightMargin = 0;
        int leftMargin = 0;

        if(imageRatio > viewRatio) {
            // top & bottom margin needed
            float factor = width / imageRatio;
            float margin = height - factor;
            topMargin = Math.round(margin / 2);
            // The bottom takes the rounding remainder, so both margins add up to the whole gap.
            bottomMargin = Math.round(margin - topMargin);
        } else {
            // left & right margin needed
            float factor = height * imageRatio;
            float margin = width - factor;
            leftMargin = Math.round(margin / 2);
            rightMargin = Math.round(margin - leftMargin);
        }

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        layout.setLayoutParams(layoutParams);
    }

    /**
     * Loads the image named by the "path" extra. When "local" is true, the default, the extra is a
     * file path. Otherwise it is a name inside internal storage's TMP directory, and path is
     * rewritten to the absolute file so correctOrientation gets a full path.
     */
    private void showImage() {
        FileInputStream fis;
        Bitmap bitmap = null;

        File file;
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        ImageHandler ih = new ImageHandler();

        try {
            boolean local = intent.getBooleanExtra("local", true);

            if(local) {
                file = new File(path);
            } else {
                File dir = new File(getFilesDir(), "TMP");
                dir.mkdirs();
                file = new File(dir, path);
                path = file.getAbsolutePath();
            }

            // The stream is closed right after decoding; an IOException skips the rest, leaving
            // bitmap null and both sizes 0, so no image is shown and no margins are set.
            fis = new FileInputStream(file);
            Bitmap decodedBitmap = BitmapFactory.decodeStream(fis);
            fis.close();

            bitmap = ih.correctOrientation(this, decodedBitmap, path);

            bitmapHeight = bitmap.getHeight();
            bitmapWidth = bitmap.getWidth();
        } catch	(IOException e) {
            TMprint.writeErrorToFile(this, e);
        }

        // Try not to run out of memory. Process only the maximum of pixels.
        float maxPixelLimit = 10000000;
        // Example: 4000x3000 is 12,000,000 pixels, over the limit, so scaleBitmap receives
        // 12,000,000 / 10,000,000 = 1.2.
        float totalPixels = bitmapHeight * bitmapWidth;
        if(totalPixels > maxPixelLimit) {
            float scaleFactor = totalPixels / maxPixelLimit;
            bitmap = ih.scaleBitmap(bitmap, scaleFactor);
        }

        backgroundImage.setImageBitmap(bitmap);
    }

    /**
     * Replays the first howMany floats of array from a blank bitmap: it resets the paint to
     * initialColor and drawingItem to 0, then feeds each triple to the methods live input uses.
     * Those methods append to drawingActions again, so replaying drawingActions itself rewrites
     * identical values in place and leaves entries past howMany intact for redo.
     */
    private void restoreDrawing(int howMany, float[] array) {
        int operation, r, g, b;

        mPaint.setColor(initialColor);
        drawingItem = 0;

        for(int i = 0; i < howMany; i += 3) {
            // Colour triples are told apart by a non-negative first value, so a red of 0 still
            // counts as a colour; alpha is not logged and replay uses 255.
            operation = Math.round(array[i]);
            if(operation >= 0) {
                // Set color
                r = operation;
                g = Math.round(array[i + 1]);
                b = Math.round(array[i + 2]);

                doChangeColor(Color.argb(255, r, g, b));
            } else if(operation == -1) {
                dv.touch_start(array[i + 1], array[i + 2]);
                dv.invalidate();
            } else if(operation == -2) {
                // A logged move passed the tolerance against the same previous point, so it passes
                // again and is re-logged at the same slot.
                dv.touch_move(array[i + 1], array[i + 2]);
                dv.invalidate();
            } else if(operation == -3) {
                dv.touch_up();
                dv.invalidate();
            }
        }
    }

    /**
     * Erases the strokes and starts a new, empty log instead of truncating, so nothing can be
     * redone afterwards, and lifts the drawing limit.
     */
    private void deleteDrawing() {
        clearDrawing();
        drawingActions = new float[3 * maxActions];
        drawingItem = 0;
        // A colour other than the default starts the new log, so a replay draws the new strokes
        // in it.
        if(mPaint.getColor() != initialColor) {
            doChangeColor(mPaint.getColor());
        }
        undoneActions = 0;
        clearLimitReached();
    }

    /**
     * Swaps in a blank bitmap of the view's size; switching the drawing cache off and on discards
     * the old cached image before saveDrawing reads it again.
     */
    private void clearDrawing() {
        dv.setDrawingCacheEnabled(false);
        dv.mBitmap = Bitmap.createBitmap(dv.width, dv.height,
                Bitmap.Config.ARGB_8888);
        dv.mCanvas = new Canvas(dv.mBitmap);
        dv.invalidate();
        dv.setDrawingCacheEnabled(true);
    }

    /**
     * Composes background and lines and writes them as bitmapWithDrawings.jpg in internal
     * storage's TMP directory at JPEG quality 90. The lines layer is the view's drawing cache, so
     * it holds whatever onDraw last painted. On success the result carries the bare file name and
     * the received position extra (-1 if absent). Each error path shows a toast and finishes
     * without setResult.
     */
    public void saveDrawing() {
        Bitmap backgroundBitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
        if(backgroundBitmap == null) {
            Log.e("TM", "backgroundBitmap NULL");
            return;
        }

        Bitmap linesBitmap = dv.getDrawingCache();
        if(linesBitmap == null) {
            Log.e("TM", "linesBitmap NULL");
            return;
        }

        try {
            // The lines layer is cropped to the background's aspect ratio before overlay stretches
            // it to the background's full size.
            Bitmap linesBitmapScaled = fixScale(linesBitmap, backgroundBitmap);
            Log.e("TM", "both bitmaps OK");
            Bitmap newBitmap = overlay(backgroundBitmap, linesBitmapScaled);

            String finalFilename = "bitmapWithDrawings.jpg";

            File dir = new File(getFilesDir(), "TMP");
            dir.mkdirs();
            File file = new File(dir, finalFilename);
            FileOutputStream out = new FileOutputStream(file);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            // Frees the composed pixels once compressed; the bitmap is not used afterwards.
            newBitmap.recycle();

            // Return the position and the path within internal storage to the calling Activity
            Intent intent = new Intent();
            intent.putExtra("position", getIntent().getIntExtra("position", -1));
            intent.putExtra("path", finalFilename);

            setResult(RESULT_OK, intent);
            finish();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error al guardar el dibujo", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error al guardar el dibujo", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(this, "Sin memoria", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    /**
     * Touch canvas stacked over the background image. Finished strokes live in mBitmap through
     * mCanvas; the stroke in progress is mPath, drawn with the activity's mPaint, and circlePath
     * is a blue ring at the finger during a move. Its touch methods both draw and append to the
     * activity's log, which lets replay reuse them.
     */
    public class DrawingView extends View implements Serializable {

        private Bitmap  mBitmap;
        private Canvas  mCanvas;

        private Paint   mBitmapPaint;
        private Paint circlePaint;

        private Path    circlePath;
        private Path    mPath;

        Context context;
        /**
         * Bundle from onCreate; when non-null its log is replayed on each size change.
         */
        private Bundle savedState;

        /**
         * Read by clearDrawing to size the blank bitmap.
         */
        public int width;
        public  int height;
        private float mX, mY;
        /**
         * Pixels a move must travel on at least one axis before it is drawn and logged.
         */
        private static final float TOUCH_TOLERANCE = 4;

        public DrawingView(Context c, Bundle savedInstanceState) {
            super(c);
            context = c;

            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            mBitmapPaint.setColor(initialColor);

            circlePaint = new Paint();
            circlePath = new Path();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.BLUE);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeJoin(Paint.Join.MITER);
            circlePaint.setStrokeWidth(4f);

            savedState = savedInstanceState;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            width = w;
            height = h;
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);

            if(savedState != null) {
                float[] savedActions = new float[3 * maxActions];
                int savedItem;

                savedItem = savedState.getInt("DRAWING_ITEM");
                savedActions = savedState.getFloatArray("DRAWING_ACTIONS");

                restoreDrawing(savedItem, savedActions);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The draw order sets the stacking: committed strokes, then the live stroke, then the
            // ring on top.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);

            canvas.drawPath(circlePath, circlePaint);
        }

        /**
         * Starts a new path at the touch point and logs (-1, x, y).
         */
        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;

            drawingActions[drawingItem++] = -1;
            drawingActions[drawingItem++] = x;
            drawingActions[drawingItem++] = y;
        }

        /**
         * Smooths the stroke with a quadratic curve controlled by the previous point and ending at
         * the midpoint. Example: previous (100,100), touch (110,104): dx of 10 passes the
         * tolerance, so the curve uses control (100,100), ends at (105,102), and (-2, 110, 104) is
         * logged.
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;

                circlePath.reset();
                circlePath.addCircle(mX, mY, 30, Path.Direction.CW);

                drawingActions[drawingItem++] = -2;
                drawingActions[drawingItem++] = x;
                drawingActions[drawingItem++] = y;
            }
        }

        /**
         * Ends the path at the last accepted point, commits it to mBitmap in mPaint's current
         * colour and logs (-3, 0, 0), the zeros keeping the triple stride. The limit is checked
         * only here, so it takes effect between strokes.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            circlePath.reset();

            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();

            drawingActions[drawingItem++] = -3;
            drawingActions[drawingItem++] = 0;
            drawingActions[drawingItem++] = 0;

            if(drawingItem > limitActions) {
                showLimitReached();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(limitReached) return true;

            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new stroke discards redo history.
                    undoneActions = 0;
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    // Writes -4 in the first free slot without advancing drawingItem;
                    // findItemsToRedo stops there, and the next logged action overwrites it.
                    drawingActions[drawingItem] = -4;
                    invalidate();
                    break;
                default:
                    Log.d("TM", "action = " + event.getAction());
                    break;

            }
            return true;
        }
    }

    /**
     * Drops the number of floats findItemsToUndo returns by blanking the canvas and replaying the
     * shorter prefix; the replay sets drawingItem to the new length.
     */
    private void undoAction() {
        int stepsTarget;

        undoneActions ++;

        stepsTarget = findItemsToUndo();

        clearDrawing();
        restoreDrawing(drawingItem - stepsTarget, drawingActions);
    }

    /**
     * Redo runs only while undone steps remain; it replays past drawingItem up to the next stroke
     * end or marker, relying on the in-place replay having left those floats intact.
     */
    private void redoAction() {
        int stepsTarget;

        if(undoneActions > 0) {
            undoneActions --;

            stepsTarget = findItemsToRedo();

            clearDrawing();
            restoreDrawing(drawingItem + stepsTarget, drawingActions);
        }
    }

    /**
     * Returns how many floats to drop to remove the last action, scanning back by triples for the
     * previous stroke end (-3). Example: two strokes of start, move and end fill slots 0-17 and
     * drawingItem is 18. The scan checks 12 and 9, finds -3 at 6 and returns 18 - 6 - 3 = 9,
     * keeping the first stroke. A trailing colour change after a stroke gives 3. Fewer than two
     * triples, or no earlier end, drops the whole log; index 0 is never checked.
     */
    private int findItemsToUndo() {
        int index, operation, stepsTarget;

        int minIndex = 6;

        if(drawingItem < minIndex) {
            return drawingItem;
        }

        // Starting one triple back skips the last action's own -3.
        index = drawingItem - minIndex;

        while(index > 1) {
            operation = Math.round(drawingActions[index]);
            if(operation == -3) {
                stepsTarget = drawingItem - index - 3;
                if(stepsTarget <= 0) {
                    return drawingItem;
                } else {
                    return stepsTarget;
                }
            }
            index -= 3;
        }

        // No previous stroke end found: undo everything
        return drawingItem;
    }

    /**
     * Returns how many floats past drawingItem to replay: up to and including the next -3, or up
     * to a -4 marker beyond the first triple, whichever comes first. Example: an undone colour
     * triple at slot 30 with -4 at 33: the marker test is skipped at 30, 33 holds -4, so 3 is
     * returned. Returns 0 if neither appears before the array ends.
     */
    private int findItemsToRedo() {
        int operation;
        int index = drawingItem;

        while(index < 3 * maxActions) {
            operation = Math.round(drawingActions[index]);

            if(operation == -3) {
                return index - drawingItem + 3;
            }

            if(index > drawingItem + 1) {
                if(operation == -4) {
                    return index - drawingItem;
                }
            }

            index += 3;
        }

        return 0;
    }

    /**
     * Opens the colour picker as an activity; its choice arrives in onActivityResult.
     */
    private void changeColor() {
        Intent intent = new Intent(DrawActivity.this, ChooseColorDialog.class);
        startActivityForResult(intent, REQUEST_CHOOSE_COLOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int color;

        if(requestCode == REQUEST_CHOOSE_COLOR) {

            if(resultCode == RESULT_OK) {
                // A result without a COLOR extra falls back to code 1, green.
                color = data.getIntExtra("COLOR", 1);
                setColor(color);
            }
        }
    }

    /**
     * Maps picker codes 0 to 3 onto red, green, yellow and blue, then writes the -4 end marker
     * after the logged colour so redo can stop after a lone colour change. Other codes change
     * nothing.
     */
    private void setColor(int code) {
        switch(code) {
            case 0:
                doChangeColor(Color.RED);
                drawingActions[drawingItem] = -4;
                break;
            case 1:
                doChangeColor(Color.GREEN);
                drawingActions[drawingItem] = -4;
                break;
            case 2:
                doChangeColor(Color.YELLOW);
                drawingActions[drawingItem] = -4;
                break;
            case 3:
                doChangeColor(Color.BLUE);
                drawingActions[drawingItem] = -4;
                break;
            default:
                // Do nothing
        }
    }

    /**
     * Sets the stroke colour and logs it as (r, g, b), dropping alpha; it is the only method that
     * logs colour, so replays reproduce every change.
     */
    private void doChangeColor(int color) {
        mPaint.setColor(color);
        drawingActions[drawingItem++] = Color.red(color);
        drawingActions[drawingItem++] = Color.green(color);
        drawingActions[drawingItem++] = Color.blue(color);
    }

    /**
     * Draws bmp1 at its own size, then bmp2 on top after resize stretches it, unfiltered, to
     * bmp1's size.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bmp1, new Matrix(), paint);
        canvas.drawBitmap(resize(bmp2, bmp1), 0, 0, paint);

        return bmOverlay;
    }

    /**
     * Scales bm1 to bm2's exact dimensions, ignoring aspect ratio, which is why saveDrawing crops
     * with fixScale first.
     */
    private Bitmap resize(Bitmap bm1, Bitmap bm2) {
        return Bitmap.createScaledBitmap(bm1, bm2.getWidth(), bm2.getHeight(), false);
    }

    private Bitmap fixScale(Bitmap lines, Bitmap image) {
        float lHeight, lWidth;
        float iHeight, iWidth;
        float lRatio, iRatio;

        int finalHeight, finalWidth;
        int yDisplacement, xDisplacement;
        Bitmap croppedBitmap;

        lHeight = lines.getHeight();
        lWidth = lines.getWidth();
        iHeight = image.getHeight();
        iWidth = image.getWidth();

        finalHeight = (int) lHeight;
        finalWidth = (int) lWidth;
        yDisplacement = 0;
        xDisplacement = 0;

        lRatio = lHeight / lWidth;
        iRatio = iHeight / iWidth;

        if(lRatio > iRatio) {
            finalHeight = (int) (lWidth * iRatio);
            yDisplacement = (int) ((lHeight - finalHeight) / 2);
            croppedBitmap = Bitmap.createBitmap(lines, xDisplacement, yDisplacement, finalWidth, finalHeight);
        } else {
            if(iRatio > lRatio)  {
                finalWidth = (int) (lHeight / iRatio);
                xDisplacement = (int) ((lWidth - finalWidth) / 2);
                croppedBitmap = Bitmap.createBitmap(lines, xDisplacement, yDisplacement, finalWidth, finalHeight);
            } else {
                // Equal ratios
                croppedBitmap = lines;
            }
        }

        return croppedBitmap;
    }

    /**
     * Called after a stroke ends past limitActions; the flag blocks further touches.
     */
    private void showLimitReached() {
        Toast.makeText(DrawActivity.this, "No es posible dibujar más sobre esta imagen", Toast.LENGTH_LONG).show();
        limitReached = true;
    }

    /**
     * Called only from deleteDrawing.
     */
    private void clearLimitReached() {
        limitReached = false;
    }

}
