/*
 * Turns report strings into a binary packet, using table layouts loaded from the kfmt.dat asset.
 * On the first encrypt call with a context, load reads each asset line into a TableDefinition
 * keyed by table name, and later calls reuse that map. encrypt writes a ten-byte little-endian
 * header placeholder, then the public-table record, then one record per data string. It then
 * patches the header with the total length, version, magic, record count and a CRC32 of everything
 * after the header.
 */
package cmcm.infoc.encoding;

import android.content.Context;

import com.elmevia.baselib.common.AppContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public final class InfocManager {

    private Context context;
    /**
     * Set to true after the first load attempt, even a failed one, so the asset is read at most
     * once.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    //对应 kfmt.dat
    HashMap<String, TableDefinition> tables;

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization makes its creation thread-safe.
     */
    private static final class InfocManagerHolder {
    	static final InfocManager INSTANCE = new InfocManager();
    }
    
    private InfocManager()
    {
        super();
        tables = new HashMap<String, TableDefinition>(700); //预算大小
        context = AppContext.getContext();
    }

    /**
     * 获取单例
     */
    public static InfocManager getInstance() {
    	return InfocManagerHolder.INSTANCE;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * @param tableName 表名
     * @param dataString 单条数据串，同步上传使用
     * @param dataList 数据串列表，异步批量上传使用
     * @param publicString 公共数据串，不管同步和异步上传都拼在前面
     * @return 编码后的数据
     */
    public final byte[] encrypt(String tableName, String dataString, List<String> dataList, String publicString) {

        // Loading is synchronized, so a concurrent first call waits for the map to be filled.
        if (!initialized.get() && context != null) {
            load(context);
        }

        //inited ok?
        if (!initialized.get()) {
            throw new RuntimeException("Infoc lib has not been initialized");
        }

        if (!tables.containsKey(tableName)) {
            throw new RuntimeException("No table definition for " + tableName);
        }

        PacketHeader header = new PacketHeader();
        ByteBuffer outBuf = ByteBuffer.allocate(1024);
        outBuf.order(ByteOrder.LITTLE_ENDIAN);
        // These zeros reserve the ten header bytes (2+1+1+2+4), which are overwritten at the end.
        outBuf.putShort(header.totalLength);
        outBuf.put(header.version);
        outBuf.put(header.magic);
        outBuf.putShort(header.count);
        outBuf.putInt(header.crc);

        // Public fields always come first, right after the header; a missing public table causes
        // a NullPointerException here.
        TableDefinition publicDefinition = tables.get(InfocConstants.PUBLIC_TABLE);
        outBuf = publicDefinition.encode(outBuf, parseParams(publicString));

        // The count includes the public record: a batch of three data strings gives 4, and a
        // single string gives 2.
        int count = dataList == null ? 2 : dataList.size() + 1;
        long crc = 0;

        if (dataString != null) {
            //同步单个
            TableDefinition tableDefinition = tables.get(tableName);
            outBuf = tableDefinition.encode(outBuf, parseParams(dataString));
            count = 2;

            //crc
            CRC32 crc32 = new CRC32();
            // The CRC skips the ten header bytes and covers the public and data records written so
            // far.
            crc32.update(outBuf.array(), 10, outBuf.position() - 10);
            crc = crc32.getValue();
        } else {
            //多个一起
            for (String data : dataList) {
                TableDefinition tableDefinition = tables.get(tableName);
                outBuf = tableDefinition.encode(outBuf, parseParams(data));
                CRC32 crc32 = new CRC32();
                // The CRC is recomputed after every record, so once the loop ends the kept value
                // covers the whole body.
                crc32.update(outBuf.array(), 10, outBuf.position() - 10);
                crc = crc32.getValue();
            }
        }

        //write header
        header.totalLength = (short) outBuf.position();
        header.version = (byte) InfocConstants.PROTOCOL_VERSION;
        header.magic = (byte) InfocConstants.HEADER_MAGIC;
        header.count = (short) count;
        header.crc = (int) crc;
        // Absolute puts patch the header without moving the position, which still marks the end of
        // the packet.
        outBuf.putShort(0, header.totalLength);
        outBuf.put(2, header.version);
        outBuf.put(3, header.magic);
        outBuf.putShort(4, header.count);
        outBuf.putInt(6, header.crc);

        byte[] dataBuf = outBuf.array();
        ((Buffer) outBuf).limit(outBuf.position());

        // Copies exactly the written bytes into an array sized to the packet, dropping the spare
        // capacity.
        ByteBuffer encryptedBuf = ByteBuffer.allocate(outBuf.position());
        encryptedBuf.order(ByteOrder.LITTLE_ENDIAN);
        encryptedBuf.put(dataBuf, 0, outBuf.position());
        byte[] encryptedBufArray = encryptedBuf.array();

        if (encryptedBufArray == null) {
            throw new RuntimeException("fail to get encrypted data: " + tableName + " dataString: " + dataString + " publicString: " + publicString);
        }

        return encryptedBufArray;
    }


    /**
     * Rechecks the flag under the lock so that concurrent first calls read the asset only once. An
     * IOException is printed and still marks loading as done, which leaves encrypt to fail with a
     * missing-table error.
     */
    private synchronized void load(Context context) {
        if (initialized.get()) {
            return ;
        }

        this.context = context;
        if (this.context != null) {
            try {
                readLines(context, new LineCallback() {
                    @Override
                    public void onLine(String line) {
                        if (line == null) {
                            return;
                        }

                        TableDefinition definition = new TableDefinition(line);
                        tables.put(definition.getTableName(), definition);
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        initialized.set(true);
    }

    private static void readLines(Context context, LineCallback callback) throws IOException {
        // Reads the asset with the default charset and hands each line, without its terminator, to
        // the callback in file order.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("kfmt.dat")));
        String line = reader.readLine();

        while (line != null) {
            callback.onLine(line);

            line = reader.readLine();
        }

        reader.close();
    }

    private static Map<String, String> parseParams(String params) {
        // Splits on & and then on the first =, so "a=1&b=x=y&c" gives a=1, b=x=y and c with an
        // empty value. A repeated key keeps its last value, and an empty input yields a single
        // empty key.
        String[] pairs = params.split("&");
        Map<String, String> map = null;
        if (pairs != null && pairs.length > 0) {
            map = new HashMap<String, String>(pairs.length);
            for (String oripair : pairs) {
                if (oripair != null) {
                    String[] pair = oripair.split("=", 2);
                    if (pair != null && pair.length > 0) {
                        map.put(pair[0], (pair.length > 1) ? pair[1] : "");
                    }
                }
            }
        } else {
            map = new HashMap<String, String>();
        }

        return map;
    }
}
