/*
 * Shows a gzip-compressed session file opened through an Intent and, if the user confirms, saves
 * it as a new session; a static helper writes sessions out in the same format. onCreate wires the
 * buttons and posts loadFromIntent to the background handler, which reads and parses the file into
 * the session field and then posts the preview to the UI thread. The save button stores that same
 * field from the background and closes the activity, and the field stays null until parsing
 * succeeds. exportSession replaces each event's operation id with the full operation record before
 * compressing, so the written file carries its operations with it.
 */
package com.melretia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvivio.svg.SvgImageView;
import com.evvivio.util.BackgroundHandler;
import com.evvivio.util.ResStrings;
import com.evvivio.util.SessionUtil;
import com.evvivio.util.UiHandler;
import com.melretia.model.OperationsHelper;
import com.melretia.model.SessionDatabase;
import com.melretia.model.SessionModel;
import com.melretia.pb.PB;
import com.melretia.presenter.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CdOpenFile extends Activity {

    TextView descriptionView = null;
    SvgImageView sessionIcon = null;
    TextView labelView = null;
    Button saveButton = null;

    /**
     * Written by loadFromIntent on the background thread and read by the UI-thread preview and the
     * save button; null until a file has been parsed.
     */
    PB.SessionPb session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_500, R.anim.fade_out_500);
        setContentView(R.layout.activity_cd_open_file);

        descriptionView = (TextView) findViewById(R.id.file_description);
        labelView = (TextView) findViewById(R.id.file_label);
        saveButton = (Button) findViewById(R.id.save);
        sessionIcon = (SvgImageView) findViewById(R.id.session_icon);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving runs on the background handler, and finish is called there only after the
                // save call returns.
                BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        storeSession(session);
                        finish();
                    }
                });
            }
        });
        Button cancel2 = (Button) findViewById(R.id.cancel);
        cancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Reading and decompressing happen off the UI thread; loadFromIntent posts any view
        // changes back itself.
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                loadFromIntent(getIntent());
            }
        });
    }

    /**
     * Adds the parsed session to the database singleton as a new entry.
     */
    private void storeSession(PB.SessionPb session) {
        SessionDatabase.getInstance().saveNewSession(session);
    }

    @SuppressLint("SetTextI18n")
    protected void loadFromIntent(Intent intent) {
        // The data URI's path is used directly as a filesystem path below.
        Uri uri = intent.getData();

        FileInputStream fin = null;
        GZIPInputStream gzip = null;
        try {
            File imported = new File(uri.getPath());
            // When the file is missing, opening it on the next line throws FileNotFoundException,
            // an IOException, so control reaches the error branch.
            DebugUtils.assertWithMessage(imported.exists(), "doesn't exist: %s", imported);
            fin = new FileInputStream(imported);

            // The file must start with a gzip header, or this constructor throws an IOException
            // and the error branch runs.
            gzip = new GZIPInputStream(fin);
            // parseFrom consumes the whole decompressed stream; malformed data throws
            // InvalidProtocolBufferException, which is an IOException, so the same catch handles
            // it.
            session = PB.SessionPb.parseFrom(gzip);

            // Views may only be changed on the UI thread; the runnable reads the session field
            // assigned just above.
            UiHandler.post(new Runnable() {
                @Override
                public void run() {

                    descriptionView.setText(session.getCategory());
                    labelView.setText(session.getSessionLabel());
                    sessionIcon.setTsIcon(session.getTsIcon());
                    sessionIcon.invalidate();
                    ViewGroup viewById = (ViewGroup) findViewById(R.id.root_open_file);
                    viewById.invalidate();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            // Like the preview above, the error is shown on the UI thread.
            UiHandler.post(new Runnable() {
                @Override
                public void run() {
                    descriptionView.setText("Error reading file :(");
                    // With the save button hidden, nothing can be stored after a failed read.
                    saveButton.setVisibility(View.INVISIBLE);
                }
            });
        } finally {
            try {
                // The gzip wrapper is closed first; closing it also closes the underlying file
                // stream, so the second close has nothing left to do.
                if (gzip != null) {
                    gzip.close();
                }
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes the session as a gzip-compressed protobuf into a MelreTia folder on external
     * storage. Nothing is written unless storage is mounted; without write permission it asks for
     * it and returns without exporting.
     */
    public static void exportSession(final Context context, final SessionModel session, final int requestCode) {
        // The whole export runs on the background handler, so the method returns before the file
        // is written.
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                GZIPOutputStream zip = null;

                // When storage is not mounted the method ends without writing, asking for
                // permission or showing a toast.
                if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {

                    boolean hasExternalStorageWritePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    if (hasExternalStorageWritePermission) {
                        String sdCard = Environment.getExternalStorageDirectory() + File.separator + "MelreTia";
                        File folder = new File(sdCard);
                        if (!folder.exists()) {
                            // mkdir creates only this last folder; if it fails, opening the output
                            // file throws FileNotFoundException, which is only logged.
                            folder.mkdir();
                        }
                        // The name is the category plus the label, or the pb key when there is no
                        // label; each run of non-word characters becomes one underscore. Example:
                        // category "Work out" with label "Leg day!" gives "Work out_Leg day!",
                        // then "Work_out_Leg_day_.tly". Exporting the same name again overwrites
                        // the file.
                        String tly = session.getCategory() + "_" + (session.hasLabel() ? session.getLabel() : session.getPbKey());
                        tly = tly.replaceAll("\\W+", "_") + ".tly";
                        File export = new File(sdCard, tly);

                        // Edits go into a builder made from the built message, so the session
                        // model's own message is left as it is.
                        PB.SessionPb.Builder builder = PB.SessionPb.newBuilder(session.getPbBuilt());
                        if (builder.hasEndEvent()) {
                            // Each event that refers to an operation by id gets the whole
                            // operation embedded and the id cleared, so the file holds the
                            // operation itself rather than a local id.
                            PB.OperationPb operationPb = OperationsHelper.getOperationPb(builder.getEndEvent().getOpId());
                            builder.getEndEventBuilder().setShareOperation(operationPb);
                            builder.getEndEventBuilder().clearOpId();
                        }
                        if (builder.getMidEventCount() > 0) {
                            // These builders belong to the outer builder, so the edits in the loop
                            // end up in the message built below.
                            List<PB.EventActionsPb.Builder> midEventBuilderList = builder.getMidEventBuilderList();
                            for (PB.EventActionsPb.Builder midEventBuilder : midEventBuilderList) {
                                PB.OperationPb operationPb = OperationsHelper.getOperationPb(midEventBuilder.getOpId());
                                midEventBuilder.setShareOperation(operationPb);
                                midEventBuilder.clearOpId();
                            }
                        }
                        if (builder.hasStartEvent()) {
                            PB.OperationPb operationPb = OperationsHelper.getOperationPb(builder.getStartEvent().getOpId());
                            builder.getStartEventBuilder().setShareOperation(operationPb);
                            builder.getStartEventBuilder().clearOpId();
                        }

                        PB.SessionPb build = builder.build();
                        // The message is serialized once; the bytes are compressed as they are
                        // written to the gzip stream.
                        byte[] outputPb = build.toByteArray();

                        try {
                            fos = new FileOutputStream(export);
                            zip = new GZIPOutputStream(fos);
                            zip.write(outputPb);
                            // flush does not finish the gzip stream; its trailer is written when
                            // close runs in the finally block.
                            zip.flush();

                            SessionUtil.showToast(context, export.getAbsolutePath() + " \n" + ResStrings.getStringUncached(R.string.file_exported));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (zip != null) {
                                    zip.close();
                                }
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e){
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Without permission it only asks for it and exports nothing, so the
                        // caller must call again once it is granted; the context must be an
                        // Activity for this cast.
                        ActivityCompat.requestPermissions((Activity) context, new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                    }


                }

            }
        });
    }
}
