/*
 * Robolectric tests of the packets the report classes write into InfocSink's folder, read back in
 * little-endian order. Each packet is a ten-byte header (the packet length, two single bytes, a
 * short, then a CRC32 of everything after the header), then the public record, then the event's
 * own record. The first test decodes one packet field by field. The second reports one event of
 * each kind and checks only the table id that follows the public record in each packet.
 */
package cmcm.infoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.elmevia.analytics.event.AnalyticsEvent;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.report.action.ActionReport;
import com.elmevia.report.event.ItemReport;
import com.elmevia.stats.event.AnalyticsResultEvent;
import com.elmevia.stats.event.AnalyticsExportEvent;
import com.elmevia.stats.events.VideoPickerEvent;
import com.elmevia.stats.events.VideoRecorderEvent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfocReportTest {

    /**
     * Sorted by file name, so the second test's list of tables holds only while packet names sort
     * in the order the events were reported.
     */
    private static File[] packets(Context context) {
        File[] files = InfocSink.folder(context).listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    public void homeActionLeavesOnePacketOfPublicAndHomeRecords() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // As MainFragment's tutorial button reports it.
        new ActionReport().setAction((byte) 13).report();

        File[] files = packets(context);
        assertEquals(1, files.length);
        byte[] bytes = Files.readAllBytes(files[0].toPath());
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        // The CRC covers everything from offset 10: length (2) + two bytes (1 + 1) + short (2) +
        // the CRC itself (4) = 10.
        crc.update(bytes, 10, bytes.length - 10);
        // The leading short is the packet's own size in bytes, header included.
        assertEquals(bytes.length, buf.getShort());
        assertEquals(1, buf.get());
        assertEquals((byte) 225, buf.get());
        assertEquals(2, buf.getShort());
        assertEquals((int) crc.getValue(), buf.getInt());

        // Public record: table 1, user id (XOR 0x88), the manifest's version code.
        assertEquals(1, buf.getShort());
        byte[] uid = new byte[buf.getShort()];
        buf.get(uid);
        for (int i = 0; i < uid.length; i++) uid[i] ^= (byte) 0x88;
        AnalyticsHelper.load();
        // With the XOR undone, the bytes must spell the stored user id in decimal.
        assertEquals(String.valueOf(AnalyticsHelper.getUserId()), new String(uid));
        assertEquals(10200002, buf.getInt());
        // Home record: table 6, action 13, no source.
        assertEquals(6, buf.getShort());
        assertEquals(13, buf.get());
        assertEquals(0, buf.get());
        // Nothing may follow the home record, so the packet holds exactly these two records.
        assertFalse(buf.hasRemaining());
    }

    @Test
    public void everyEventFillsItsTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoPickerEvent picker = new VideoPickerEvent();
        picker.action = 11;
        picker.report();
        VideoRecorderEvent recorder = new VideoRecorderEvent();
        recorder.source = 2;
        recorder.action = 1;
        recorder.report();
        AnalyticsEvent fragment = new AnalyticsEvent();
        fragment.action = 12;
        fragment.report();
        new AnalyticsResultEvent().setEventType((byte) 11).setMode((byte) 3).setValue(7).setUserId("u1").send();
        new AnalyticsResultEvent().setEventType((byte) 3).send();
        new AnalyticsExportEvent().setUserId("u1").setSource((byte) 1).setDuration(7).setFileName("a.mp4")
                .setSizeKb(900).setProcessingTime(4).setFilterType((byte) 2).send();
        new ItemReport().setAction((byte) 11).setPageCount(3).report();

        File[] files = packets(context);
        // One packet per report or send call above, in call order: picker 2, recorder and fragment
        // event 3, both result events 4, export 5, item 7.
        short[] tables = {2, 3, 3, 4, 4, 5, 7};
        assertEquals(tables.length, files.length);
        for (int i = 0; i < files.length; i++) {
            byte[] bytes = Files.readAllBytes(files[i].toPath());
            ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 12 holds the user id's length, after the 10-byte header and the public
            // record's table id.
            buf.position(12);
            // For an 8-byte user id, the event's table id is read at offset 26.
            buf.position(18 + buf.getShort());  // past the header, user id and version
            assertEquals(tables[i], buf.getShort());
        }
        // The export record ends with size 900, processing time 4, filter 2.
        byte[] export = Files.readAllBytes(files[5].toPath());
        // Two four-byte ints and one byte make 9, so the window starts 9 bytes before the end.
        ByteBuffer tail = ByteBuffer.wrap(export, export.length - 9, 9).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(900, tail.getInt());
        assertEquals(4, tail.getInt());
        assertEquals(2, tail.get());
    }
}
