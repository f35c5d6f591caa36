/*
 * One shared instance holds the connected address, the last presented card and the online result.
 * connect sets the address only when ReaderHost has that reader in range, and startTransaction
 * blocks in ReaderHost.awaitCard. getData answers fixed or card-derived replies by two-byte tag.
 * completeTransaction declines only when an online result with a nonzero first byte was set.
 */
package com.tortebex.easylink.api;

import android.content.Context;

import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.IReportListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import readersim.ReaderHost;

/**
 * Stand-in of the PAX D180 reader's SDK: drives the simulated reader of ReaderHost that is in range at the
 * connected address. Replies carry the tag and a length before their content: text from offset 5, tracks from
 * offset 5 (track 3 from 2), EMV data after two bytes, the card type in the last byte. Every call returns 0 on
 * success, else an error code.
 */
public class EasyLinkSdkManager {
    private static final int ERROR = 1;
    private static final int CARD_READ_ERROR = 4002;
    private static final int CANCELLED = 4007;
    private static final int NO_CARD = 4008;
    private static final int DECLINED = 4010;

    private static EasyLinkSdkManager instance;

    private String address;
    private ReaderHost.Card card;
    private byte[] onlineResult;

    public static synchronized EasyLinkSdkManager getInstance(Context context) {
        if (instance == null) {
            instance = new EasyLinkSdkManager();
        }
        return instance;
    }

    public int connect(DeviceInfo deviceInfo) {
        address = ReaderHost.isInRange(deviceInfo.getAddress()) ? deviceInfo.getAddress() : null;
        return address != null ? 0 : ERROR;
    }

    public int getData(DataModel.DataType type, byte[] tag, ByteArrayOutputStream out) {
        if (address == null || tag.length != 2) {
            return ERROR;
        }
        int code = (tag[0] & 0xFF) << 8 | (tag[1] & 0xFF);
        switch (code) {
            case 0x0101: return reply(out, tag, text("SIM" + address.replace(":", "")));
            case 0x0102: return reply(out, tag, new byte[]{0x00, 0x00, 0x01, 0x23});
            case 0x0111:
            case 0x0112: return reply(out, tag, new byte[]{0x00, 0x01, 0x01});
            case 0x0117: return reply(out, tag, new byte[]{0x00, 0x02, 0x01, 0x28});
            case 0x0118: return reply(out, tag, text("SIMPAY"));
            case 0x0119:
            case 0x0120: return reply(out, tag, new byte[]{0x00, 0x02, 0x01, 0x00});
            case 0x0124: return reply(out, tag, new byte[]{0x00, 0x01, batteryLevel()});
            case 0x0126: return reply(out, tag, text("Prolin"));
            case 0x0127: return reply(out, tag, text("2.6"));
            case 0x0301: return reply(out, tag, new byte[]{0x00, 0x01, cardType()});
            case 0x0302: return reply(out, tag, text(swiped() ? card.track1 : ""));
            case 0x0303: return reply(out, tag, text(swiped() ? card.track2 : ""));
            case 0x0304: out.write(tag, 0, 2); return 0;
            case 0x0305:
            case 0x0306:
                if (card == null || card.emv == null) {
                    return ERROR;
                }
                return reply(out, tag, hex(card.emv));
            default: return ERROR;
        }
    }

    public int setData(DataModel.DataType type, byte[] cmd, ByteArrayOutputStream out) {
        return address != null ? 0 : ERROR;
    }

    /**
     * Keeps the online result (tag 03 08, 00 approved) that completeTransaction applies.
     */
    public int setData(DataModel.DataType type, ArrayList<TLVDataObject> list, ByteArrayOutputStream out) {
        for (TLVDataObject tlv : list) {
            if (Arrays.equals(tlv.tag, new byte[]{0x03, 0x08})) {
                onlineResult = tlv.value;
            }
        }
        return address != null ? 0 : ERROR;
    }

    /**
     * Asks for a card and waits for the one ReaderHost presents.
     */
    public int startTransaction(IReportListener listener) {
        if (address == null) {
            return ERROR;
        }
        onlineResult = null;
        listener.onReport("SWIPE/INSERT/TAP".getBytes(StandardCharsets.US_ASCII));
        card = ReaderHost.awaitCard();
        switch (card.kind) {
            case NONE: return NO_CARD;
            case CANCEL: return CANCELLED;
            case UNREADABLE: return CARD_READ_ERROR;
            default:
                listener.onReport("PROCESSING..., DO NOT REMOVE CARD".getBytes(StandardCharsets.US_ASCII));
                return 0;
        }
    }

    /**
     * Completes a chip or contactless card with the online result handed to it.
     */
    public int completeTransaction() {
        return onlineResult != null && onlineResult.length > 0 && onlineResult[0] != 0 ? DECLINED : 0;
    }

    /**
     * Loads the file at the path into the reader in chunks, reporting the progress.
     */
    public int fileDownLoad(String path, FileDownloadListener listener) {
        if (address == null) {
            return ERROR;
        }
        try (InputStream in = new FileInputStream(path)) {
            int total = in.available();
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int read; (read = in.read(chunk)) > 0; ) {
                if (listener.cancelDownload()) {
                    return ERROR;
                }
                file.write(chunk, 0, read);
                listener.onDownloadProgress(file.size(), total);
            }
            ReaderHost.firmware = file.toByteArray();
            return 0;
        } catch (IOException e) {
            return ERROR;
        }
    }

    private boolean swiped() {
        return card != null && card.kind == ReaderHost.Presentation.SWIPE;
    }

    private byte cardType() {
        if (card == null) {
            return 0x00;
        }
        switch (card.kind) {
            case SWIPE: return 0x01;
            case INSERT: return 0x03;
            case TAP: return 0x04;
            default: return 0x00;
        }
    }

    /**
     * The level code of the battery: 06 when full, else one a fifth.
     */
    private static byte batteryLevel() {
        return (byte) (ReaderHost.battery >= 100 ? 0x06 : ReaderHost.battery / 20);
    }

    private static byte[] text(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        byte[] content = new byte[bytes.length + 3];
        content[1] = (byte) (bytes.length >> 8);
        content[2] = (byte) bytes.length;
        System.arraycopy(bytes, 0, content, 3, bytes.length);
        return content;
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static int reply(ByteArrayOutputStream out, byte[] tag, byte[] content) {
        out.write(tag, 0, 2);
        out.write(content, 0, content.length);
        return 0;
    }
}
