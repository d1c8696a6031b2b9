package cmcm.infoc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the analytics server, which the code does not name: each encoded packet is kept as
 * one file in the app's files/infoc folder, in the order sent, where a run can read it. No network.
 */
public final class InfocSink {

    private static final AtomicInteger sequence = new AtomicInteger();

    public static File folder(Context context) {
        return new File(context.getFilesDir(), "infoc");
    }

    public static void post(Context context, byte[] packet) {
        File folder = folder(context);
        folder.mkdirs();
        File file = new File(folder, String.format("%d-%06d.pkt", System.currentTimeMillis(), sequence.incrementAndGet()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
