/*
 * Shows and rewrites the 32-byte A/B boot-control block stored 2048 bytes into the misc partition,
 * so that the next boot prefers slot B once. Each root shell call runs on a worker thread.
 * readState parses the current slot, a signature count from boot_b and a 4 KiB copy of misc into a
 * State. problem gates every write, and describe renders the same checks. bootOnce re-reads and
 * re-checks before onceB builds the new block, which a single su script backs up, writes, verifies
 * and follows with a reboot.
 */
package com.telbetra.bootb;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Загрузить iOS ОДИН раз (слот B).
 *
 * В блоке A/B по misc+2048 слоту B ставится priority 15, tries 2,
 * successful_boot 0, слоту A — priority 14 с прежними tries/successful.
 * CRC32 (java.util.zip.CRC32) пересчитывается. Перед записью делается
 * бэкап сектора misc, затем 32 байта блока пишутся через dd conv=notrunc
 * и читаются обратно для проверки.
 */
public class MainActivity extends Activity {

    /**
     * Byte offset of the A/B block inside misc; block() copies from here, and the script's bs=32
     * seek=64 lands on the same spot because 64 × 32 = 2048.
     */
    private static final String MISC = "/dev/block/by-name/misc";
    private static final String BOOT_B = "/dev/block/by-name/boot_b";
    private static final int OFF = 2048;
    private static final int TRIES_B = 2;
    private static final int MAGIC = 0x42414342; // BCAB

    private TextView status;
    private Button bootButton;
    private Button refreshButton;
    private State state;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Converts 16 dp to pixels, for example 16 × 2.75 = 44 px on a density-2.75 screen.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        bootButton = new Button(this);
        bootButton.setText("Загрузить iOS один раз (слот B)");
        bootButton.setEnabled(false);
        bootButton.setOnClickListener(v -> confirm());
        root.addView(bootButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refreshButton = new Button(this);
        refreshButton.setText("Обновить");
        refreshButton.setOnClickListener(v -> refresh());
        root.addView(refreshButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        status = new TextView(this);
        status.setTypeface(Typeface.MONOSPACE);
        status.setTextIsSelectable(true);
        status.setPadding(0, pad, 0, 0);
        root.addView(status);

        ScrollView sv = new ScrollView(this);
        sv.setFitsSystemWindows(true);
        sv.addView(root);
        setContentView(sv);

        // The first read starts immediately, so the boot button stays disabled until a parsed
        // State passes problem().
        refresh();
    }

    // ---- чтение состояния ----------------------------------------------

    private void refresh() {
        // Both buttons stay disabled while su runs, which keeps a second read or write from
        // overlapping this one.
        bootButton.setEnabled(false);
        refreshButton.setEnabled(false);
        status.setText("Читаю misc (нужен root)…");
        new Thread(() -> {
            State s = null;
            String msg;
            try {
                s = readState();
                msg = describe(s);
            } catch (Exception e) {
                msg = "Ошибка: " + e.getMessage();
            }
            State fs = s;
            String fmsg = msg;
            // The state field and the widgets are touched only on the UI thread; fs is null when
            // reading or parsing threw, which keeps the boot button disabled.
            runOnUiThread(() -> {
                state = fs;
                status.setText(fmsg);
                bootButton.setEnabled(fs != null && problem(fs) == null);
                refreshButton.setEnabled(true);
            });
        }).start();
    }

    private void confirm() {
        // state is non-null here because the button that leads to this dialog is enabled only
        // after a State has passed problem().
        String msg = !state.shim
                ? "ВНИМАНИЕ: в boot_b не найден iOS-shim (payload SWEETXNU) — загрузится то, " +
                  "что там лежит.\n\nСлот B получит одну попытку загрузки, телефон сразу " +
                  "перезагрузится в iOS.\nЛюбая следующая перезагрузка вернёт Android (слот A)."
                : "Слот B получит одну попытку загрузки, телефон сразу перезагрузится в iOS.\n" +
                  "Любая следующая перезагрузка вернёт Android (слот A).";
        new AlertDialog.Builder(this)
                .setTitle("Перезагрузить в iOS?")
                .setMessage(msg)
                .setPositiveButton("Перезагрузить", (d, w) -> bootOnce())
                .setNegativeButton("Отмена", null)
                .show();
    }

    // ---- запись ----------------------------------------------------------

    private void bootOnce() {
        bootButton.setEnabled(false);
        refreshButton.setEnabled(false);
        status.setText("Пишу misc…");
        new Thread(() -> {
            String err = null;
            try {
                // Re-reads misc instead of trusting the cached state, so the checks apply to what
                // is on disk at write time.
                State s = readState();
                String why = problem(s);
                if (why != null) throw new IOException(why);

                // block() returns a copy, so onceB's edits never touch s.misc.
                byte[] newBlk = onceB(block(s.misc));
                String hex = hex(newBlk);
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
                StringBuilder sb = new StringBuilder();
                // Бэкап сектора misc (4K) до правки.
                sb.append("set -e\n");
                sb.append("mkdir -p /data/local/tmp/agm-misc\n");
                sb.append(
                    "dd if=" + MISC + " of=/data/local/tmp/agm-misc/misc-");
                sb.append(stamp).append(".bin bs=4096 count=1 2>/dev/null\n");
                sb.append("echo ").append(hex).append(" | xxd -r -p > /data/local/tmp/agm-ab.bin\n");
                // Пишем ровно 32 байта (bs=32 seek=64 = misc+2048), остаток сектора не трогается.
                sb.append("[ \"$(stat -c %s /data/local/tmp/agm-ab.bin)\" = ").append(32).append(" ]\n");
                // conv=notrunc writes over the 32 bytes in place instead of truncating the output,
                // and fsync flushes them before dd exits.
                sb.append("dd if=/data/local/tmp/agm-ab.bin of=")
                  .append(MISC).append(" bs=32 seek=64 count=1 conv=fsync,notrunc 2>/dev/null\n");
                sb.append("rm -f /data/local/tmp/agm-ab.bin\n");
                sb.append("rb=$(dd if=").append(MISC)
                  .append(" bs=32 skip=64 count=1 2>/dev/null | xxd -p | tr -d ' \\n')\n");
                // Compares the re-read bytes with the intended lowercase hex; on a mismatch the
                // script exits with status 3, su() throws, and the reboot never runs.
                sb.append("[ \"$rb\" = ").append(hex)
                  .append(" ] || { echo \"readback mismatch: $rb\"; exit 3; }\n");
                sb.append("sync\n");
                sb.append("svc power reboot || reboot\n");
                su(sb.toString());
            } catch (Exception e) {
                err = e.getMessage();
            }
            String ferr = err;
            runOnUiThread(() -> {
                if (ferr != null) {
                    // Any failure, including a readback mismatch after the write, ends up here
                    // with the message taken from su() or the checks.
                    status.setText("Не получилось: " + ferr + "\n\n(misc не изменён, если ошибка до записи)");
                    refreshButton.setEnabled(true);
                } else {
                    status.setText("Перезагрузка в слот B…");
                }
            });
        }).start();
    }

    // ---- парсинг / логика -------------------------------------------------

    private static final class State {
        String slot = "";
        byte[] misc;
        boolean shim;
    }

    /**
     * Asks for three tagged lines in one su call and parses them by prefix, so order and extra
     * output lines do not matter. SHIM is grep's count of lines containing SWEETXNU in the 1 MiB
     * of boot_b that starts at 4096 bytes. MISC is the first 4096 bytes of misc as continuous hex.
     */
    private static State readState() throws IOException, InterruptedException {
        String cmd =
                "echo SLOT=$(getprop ro.boot.slot_suffix)\n" +
                "echo SHIM=$(dd if=" + BOOT_B + " bs=4096 skip=1 count=256 2>/dev/null | grep -ac SWEETXNU)\n" +
                "echo MISC=$(dd if=" + MISC + " bs=4096 count=1 2>/dev/null | xxd -p | tr -d ' \\n')\n";
        String out = su(cmd);
        State s = new State();
        for (String line : out.split("\n")) {
            line = line.trim();
            if (line.startsWith("SLOT=")) s.slot = line.substring(5);
            else if (line.startsWith("SHIM=")) s.shim = !line.substring(5).equals("0")
                    && !line.substring(5).isEmpty();
            else if (line.startsWith("MISC=")) s.misc = unhex(line.substring(5).replaceAll("\\s", ""));
        }
        // unhex returns null on odd length or non-hex characters, and a short read gives fewer
        // than 4096 bytes; both cases are rejected here.
        if (s.misc == null || s.misc.length != 4096) {
            throw new IOException("не удалось прочитать misc");
        }
        return s;
    }

    /** Возвращает причину, почему писать нельзя, либо null. */
    private static String problem(State s) {
        if (!"_a".equals(s.slot)) {
            return "Android запущен не со слота A (" + s.slot + ")";
        }
        byte[] blk = block(s.misc);
        // Checks run in order: slot, magic, CRC, then slot A's state, and the first failure is the
        // reason returned.
        if (u32(blk, 4) != MAGIC) {
            return String.format("нет BCAB по misc+2048 (0x%08x): не трогаю", u32(blk, 4));
        }
        if (crc(blk) != u32(blk, 28)) {
            return "неверный CRC32 блока A/B: не трогаю";
        }
        int a = blk[12] & 0xff;
        // Byte 12 is slot A's flags. Slot A counts as bootable if its successful bit (bit 7) is
        // set or it has tries left (bits 4–6); for example 0x0f has neither and is refused.
        boolean aActive = (a >> 7) != 0 || ((a >> 4) & 7) != 0;
        if (!aActive) {
            return "слот A не помечен загрузочным: B стал бы единственным";
        }
        return null;
    }

    /** Блок A/B с одной попыткой загрузки слота B; CRC пересчитывается. */
    private static byte[] onceB(byte[] blk) {
        // Slot A's old flags are saved first, because setSlot overwrites byte 12.
        int oa = blk[12] & 0xff;
        setSlot(blk, 1, 15, TRIES_B, 0);
        // Slot B gets priority 15 over slot A's 14, and slot A keeps its old tries and successful
        // bits. With oa = 0xef, slot A becomes 14 | 6<<4 | 1<<7 = 0xee, and slot B becomes 15 |
        // 2<<4 = 0x2f.
        setSlot(blk, 0, 14, (oa >> 4) & 7, oa >> 7);
        // The CRC covers bytes 0–27, so it must be computed after both slot bytes change; it is
        // stored little-endian in bytes 28–31, matching how u32 reads it.
        int crc = crc(blk);
        blk[28] = (byte) crc;
        blk[29] = (byte) (crc >> 8);
        blk[30] = (byte) (crc >> 16);
        blk[31] = (byte) (crc >> 24);
        return blk;
    }

    private static void setSlot(byte[] blk, int slot, int priority, int tries, int success) {
        // Each slot takes two bytes starting at 12: a flags byte (priority in bits 0–3, tries in
        // 4–6, successful in 7) and a byte whose bit 0 is cleared. The masks keep out-of-range
        // arguments from spilling into neighbouring fields.
        int s = 12 + slot * 2;
        blk[s] = (byte) ((priority & 15) | ((tries & 7) << 4) | ((success & 1) << 7));
        blk[s + 1] &= ~1; // verity_corrupted := 0
    }

    private static String describe(State s) {
        StringBuilder sb = new StringBuilder();
        sb.append("Текущий слот: ").append(s.slot).append('\n');
        sb.append("boot_b: ").append(s.shim ? "iOS-shim (SWEETXNU)" : "iOS-shim НЕ найден").append("\n\n");

        byte[] blk = block(s.misc);
        // Field details are printed only when the magic matches; the final problem() line still
        // explains a mismatch.
        if (u32(blk, 4) == MAGIC) {
            sb.append(String.format(Locale.US,
                    "misc+%d: suffix=%s version=%d nb_slot=%d crc=%s\n",
                    OFF, new String(blk, 0, 2), blk[8], blk[9] & 7,
                    crc(blk) == u32(blk, 28) ? "ok" : "BAD"));
            for (int i = 0; i < 2; i++) {
                int s0 = 12 + i * 2;
                int v = blk[s0] & 0xff;
                sb.append(String.format(Locale.US,
                        "  слот %c: priority=%d tries=%d successful=%d verity_corrupted=%d\n",
                        "ab".charAt(i), v & 15, (v >> 4) & 7, v >> 7, blk[s0 + 1] & 1));
            }
        }
        sb.append('\n');
        String why = problem(s);
        sb.append(why == null ? "Готово к загрузке iOS." : ("Нельзя: " + why));
        return sb.toString();
    }

    // ---- su / байты --------------------------------------------------------

    private static String su(String cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout, so failure text from the script reaches the exception
        // message.
        Process p = new ProcessBuilder("su").redirectErrorStream(true).start();
        p.getOutputStream().write((cmd + "\nexit\n").getBytes());
        p.getOutputStream().close();
        // Reads the output to the end before waitFor, so the child is not left blocked on a full
        // pipe.
        String out = readAll(p.getInputStream());
        int rc = p.waitFor();
        if (rc != 0) {
            // Empty output with a nonzero exit usually means su itself refused, hence the hint
            // about root not being granted.
            throw new IOException("su exit " + rc + (out.isEmpty() ? " (root не выдан?)" : ": " + out.trim()));
        }
        return out;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        // Decodes with the platform default charset.
        return bos.toString();
    }

    private static byte[] block(byte[] misc) {
        byte[] b = new byte[32];
        System.arraycopy(misc, OFF, b, 0, 32);
        return b;
    }

    private static int crc(byte[] blk) {
        CRC32 c = new CRC32();
        c.update(blk, 0, 28);
        // The cast keeps the low 32 bits of the unsigned value, so it compares equal to u32's
        // possibly negative int.
        return (int) c.getValue();
    }

    private static int u32(byte[] b, int o) {
        // Little-endian: bytes 01 02 03 04 give 0x04030201.
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8) | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Lowercase two-digit pairs, so the 32-byte block becomes 64 characters, the same form as
        // the xxd -p readback compared in the script.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0) return null;
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            r[i] = (byte) ((hi << 4) | lo);
        }
        return r;
    }
}
