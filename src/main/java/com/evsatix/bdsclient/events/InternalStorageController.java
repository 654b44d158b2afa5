package com.evsatix.bdsclient.events;

import android.content.Context;

import com.evsatix.bdsclient.connection.StreamConverter;
import com.evsatix.bdsclient.controller.BDSClientController;
import com.evsatix.mementoclient.Logger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class controls the access to the internal application storage
 * for storing unsent and non-resended events
 */
public class InternalStorageController {
    private Context ctx;
    private BDSClientController controller;
    private String filename;

    public InternalStorageController(BDSClientController controller) {
        ctx = controller.getContext();
        this.controller = controller;
        // A single per-package file holds all pending events, and every write replaces its whole
        // content.
        filename = ctx.getPackageName() + ".bds.data";
    }

    /**
     * Reads previous stored unsent events if they exist
     *
     * @return a list with all the stored events or an empty list
     */
    public List<BDSClientEvent> readStoredEvents() {
        List<BDSClientEvent> batch;
        try {
            // A missing file or any read or parse failure gives an empty list, not an error.
            String str = StreamConverter.convertStreamToString(ctx.openFileInput(filename));
            batch = controller.getEventSerializer().deserialize(str);
        } catch (Exception e) {
            Logger.w("No previous events stored");
            batch = new ArrayList<BDSClientEvent>();
        }
        return batch;
    }

    /**
     * This methods stores internally all the events information
     *
     * @return if data is correctly stored or not
     */
    public boolean writeEvents(List<BDSClientEvent> batch) {
        boolean result = false;
        String data = controller.getEventSerializer().serialize(batch);
        Logger.i("Storing data...");
        try {
            // MODE_PRIVATE overwrites the file, so the batch passed in must contain every event
            // that should be kept.
            FileOutputStream stream = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            // Uses the platform default charset. Returns false on any failure; the stream is
            // closed either way.
            try {
                stream.write(data.getBytes());
            } finally {
                stream.close();
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void clearEvents() {
        ctx.deleteFile(filename);
    }

}
