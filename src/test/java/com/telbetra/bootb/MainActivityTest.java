/*
 * Drives MainActivity under Robolectric against a phone image on disk and checks what it shows,
 * when its buttons are enabled and what it writes. Each test first calls phone to rebuild the
 * image, then start or click, whose settle step waits for the background su work to replace the
 * busy text. The misc helper builds an A/B block whose slot bytes the tests vary, and crc restamps
 * its checksum after edits. Write tests compare misc byte for byte and check for the backup
 * directory and the rebooted marker file.
 */
package com.telbetra.bootb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity под Robolectric на образе телефона в $BOOTB_DEVICE, su — это stubs/su. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Root of the phone image; all files the tests write or inspect live under it.
     */
    private static final File PHONE = new File(System.getenv("BOOTB_DEVICE"));
    private static final File MISC = new File(PHONE, "dev/block/by-name/misc");

    /**
     * Set by views from the activity's layout; text, click and assertRefused read these, so views
     * must run first.
     */
    private Button boot;
    private Button refresh;
    private TextView status;

    @Test
    public void startsFromLauncher() throws Exception {
        phone("_a", misc(0x3f, 0x0e), true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telbetra.bootb");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        assertEquals(R.drawable.ic_launcher, a.getApplicationInfo().icon);
        assertNotNull(a.getDrawable(R.drawable.ic_launcher));
        views(a);
        assertEquals("Загрузить iOS один раз (слот B)", boot.getText().toString());
        assertEquals("Обновить", refresh.getText().toString());
        assertEquals("Читаю misc (нужен root)…", text());
        // Boot stays disabled until the background read finishes, so the enabled check comes only
        // after settle.
        assertFalse(boot.isEnabled());
        settle();
        assertTrue(boot.isEnabled());
    }

    @Test
    public void readsAndShowsState() throws Exception {
        // A slot byte holds priority in its low four bits, tries in the next three and successful
        // in the top bit: 0x3f gives 15, 3, 0 and 0x0e gives 14, 0, 0, while the fixed 1 beside
        // each is verity_corrupted.
        phone("_a", misc(0x3f, 0x0e), true);
        start();
        assertTrue(boot.isEnabled());
        assertEquals("Текущий слот: _a\n"
                + "boot_b: iOS-shim (SWEETXNU)\n\n"
                + "misc+2048: suffix=_a version=1 nb_slot=2 crc=ok\n"
                + "  слот a: priority=15 tries=3 successful=0 verity_corrupted=1\n"
                + "  слот b: priority=14 tries=0 successful=0 verity_corrupted=1\n\n"
                + "Готово к загрузке iOS.", text());

        // 0xef gives priority 15, tries 6, successful 1, and 0x1d gives 13, 1, 0; the missing shim
        // does not disable boot, and the warning appears in the confirmation dialog instead.
        phone("_a", misc(0xef, 0x1d), false);
        click(refresh);
        assertTrue(text().contains("boot_b: iOS-shim НЕ найден\n"));
        assertTrue(text().contains("  слот a: priority=15 tries=6 successful=1 verity_corrupted=1\n"
                + "  слот b: priority=13 tries=1 successful=0 verity_corrupted=1\n"));
        assertTrue(boot.isEnabled());
    }

    @Test
    public void checksThatGateWrite() throws Exception {
        phone("_b", misc(0x3f, 0x0e), true);
        start();
        assertRefused("Нельзя: Android запущен не со слота A (_b)");

        byte[] m = misc(0x3f, 0x0e);
        // Breaks the magic at +4 so the block no longer reads BCAB.
        m[2048 + 4] = 'X';
        phone("_a", m, true);
        click(refresh);
        assertRefused("Нельзя: нет BCAB по misc+2048 (0x42414358): не трогаю");

        m = misc(0x3f, 0x0e);
        // Changes a byte inside the CRC range without restamping, so the stored checksum no longer
        // matches.
        m[2048 + 20] = 1;
        phone("_a", m, true);
        click(refresh);
        assertTrue(text().contains(" crc=BAD\n"));
        assertRefused("Нельзя: неверный CRC32 блока A/B: не трогаю");

        // 0x0f leaves slot A with tries 0 and successful 0, which the activity refuses as not
        // bootable.
        phone("_a", misc(0x0f, 0x2e), true);
        click(refresh);
        assertRefused("Нельзя: слот A не помечен загрузочным: B стал бы единственным");

        phone("_a", misc(0x3f, 0x0e), true);
        // The marker file makes the su stub fail; the next phone call deletes it with the rest of
        // the image.
        new File(PHONE, "su-denied").createNewFile();
        click(refresh);
        assertRefused("Ошибка: su exit 1 (root не выдан?)");

        // 3000 bytes still hold the whole block at 2048..2079, so only the short length makes the
        // read fail.
        phone("_a", Arrays.copyOf(misc(0x3f, 0x0e), 3000), true);
        click(refresh);
        assertRefused("Ошибка: не удалось прочитать misc");
    }

    @Test
    public void bootsSlotBOnce() throws Exception {
        byte[] before = misc(0x3f, 0x0e);
        phone("_a", before, true);
        start();
        click(boot);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Слот B получит одну попытку"));
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Перезагрузка в слот B…", text());

        // Слот A: priority 14, прежние tries 3 и successful 0; слот B: priority 15, tries 2;
        // verity_corrupted снят у обоих, CRC32 пересчитан.
        byte[] want = before.clone();
        want[2048 + 12] = 0x3e;
        want[2048 + 13] = 0;
        want[2048 + 14] = 0x2f;
        want[2048 + 15] = 0;
        // want must match misc byte for byte, so its checksum is recomputed over the edited block.
        crc(want);
        assertArrayEquals(want, Files.readAllBytes(MISC.toPath()));
        File[] backup = new File(PHONE, "data/local/tmp/agm-misc").listFiles();
        assertEquals(1, backup.length);
        // The backup holds only the first 4096 bytes of the old misc, not all 8192.
        assertArrayEquals(Arrays.copyOf(before, 4096), Files.readAllBytes(backup[0].toPath()));
        assertTrue(new File(PHONE, "rebooted").exists());
    }

    @Test
    public void cancelWritesNothingAndWarnsWithoutShim() throws Exception {
        byte[] before = misc(0x3f, 0x0e);
        phone("_a", before, false);
        start();
        click(boot);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("ВНИМАНИЕ: в boot_b не найден"));
        click(d.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertNothingWritten(before);
    }

    @Test
    public void writeTimeCheckFailureWritesNothing() throws Exception {
        byte[] before = misc(0x3f, 0x0e);
        phone("_a", before, true);
        start();
        click(boot);
        // Removing default.prop after the dialog opens makes the write-time slot check read an
        // empty suffix, shown as ().
        new File(PHONE, "default.prop").delete();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(text().startsWith("Не получилось: Android запущен не со слота A ()"));
        assertTrue(refresh.isEnabled());
        assertFalse(boot.isEnabled());
        assertNothingWritten(before);
    }

    private void start() throws Exception {
        views(Robolectric.buildActivity(MainActivity.class).setup().get());
        settle();
    }

    /** Экран: ScrollView → LinearLayout с кнопкой загрузки, «Обновить» и статусом. */
    private void views(MainActivity a) {
        // Child 0 of the content view is the ScrollView; its child 0 is the LinearLayout holding
        // the controls in order.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        root = (ViewGroup) root.getChildAt(0);
        boot = (Button) root.getChildAt(0);
        refresh = (Button) root.getChildAt(1);
        status = (TextView) root.getChildAt(2);
    }

    private void click(Button b) throws Exception {
        b.performClick();
        settle();
    }

    /** Ждёт, пока поток su не сменит текст «Читаю…»/«Пишу…». */
    private void settle() throws Exception {
        // Runs posted UI work first, so a result that has already arrived replaces the busy text
        // before it is sampled.
        shadowOf(Looper.getMainLooper()).idle();
        String busy = text();
        // Polls for up to 1000 × 10 ms, about ten seconds, and only while the sampled text was a
        // reading or writing message and is unchanged; any other text returns at once.
        for (int i = 0; i < 1000 && text().equals(busy) && busy.matches("(Читаю|Пишу) misc.*"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text() {
        return status.getText().toString();
    }

    private void assertRefused(String last) {
        // The status text is the failure message, so a mismatch shows the whole screen.
        assertTrue(text(), text().endsWith(last));
        assertFalse(boot.isEnabled());
        assertTrue(refresh.isEnabled());
    }

    /** misc не тронут, бэкапа нет, перезагрузки не было. */
    private static void assertNothingWritten(byte[] before) throws Exception {
        assertArrayEquals(before, Files.readAllBytes(MISC.toPath()));
        // The backup goes under data, so its absence shows no backup step ran.
        assertFalse(new File(PHONE, "data").exists());
        assertFalse(new File(PHONE, "rebooted").exists());
    }

    /** 8 KiB misc с блоком A/B по +2048: суффикс _a, BCAB, version 1, nb_slot 2, верный CRC. */
    private static byte[] misc(int a, int b) {
        byte[] m = new byte[8192];
        // The i*7 pattern keeps bytes outside the block varied, so any stray write there changes
        // the comparison.
        for (int i = 0; i < m.length; i++) m[i] = (byte) (i * 7);
        Arrays.fill(m, 2048, 2048 + 32, (byte) 0);
        System.arraycopy("_a".getBytes(StandardCharsets.US_ASCII), 0, m, 2048, 2);
        System.arraycopy("BCAB".getBytes(StandardCharsets.US_ASCII), 0, m, 2048 + 4, 4);
        m[2048 + 8] = 1;
        m[2048 + 9] = 2;
        // Byte +12 is slot A and +14 slot B; +13 and +15 set verity_corrupted to 1.
        m[2048 + 12] = (byte) a;
        m[2048 + 13] = 1;
        m[2048 + 14] = (byte) b;
        m[2048 + 15] = 1;
        crc(m);
        return m;
    }

    private static void crc(byte[] m) {
        CRC32 c = new CRC32();
        // Covers the first 28 bytes of the block; the result is stored little-endian in bytes
        // +28..+31.
        c.update(m, 2048, 28);
        for (int i = 0; i < 4; i++) m[2048 + 28 + i] = (byte) (c.getValue() >> (8 * i));
    }

    /** Пишет образ телефона: слот, misc и boot_b (с SWEETXNU после первых 4 KiB или без). */
    private static void phone(String slot, byte[] misc, boolean shim) throws Exception {
        if (PHONE.exists()) {
            // Reverse order puts each child before its parent, so directories are empty when
            // deleted; this also clears su-denied, data and rebooted left by earlier steps.
            Files.walk(PHONE.toPath()).sorted((x, y) -> y.compareTo(x)).forEach(p -> p.toFile().delete());
        }
        MISC.getParentFile().mkdirs();
        Files.write(new File(PHONE, "default.prop").toPath(),
                ("ro.boot.slot_suffix=" + slot + "\n").getBytes(StandardCharsets.US_ASCII));
        Files.write(MISC.toPath(), misc);
        byte[] bootB = new byte[16384];
        // Offset 6000 lies past the first 4 KiB of the 16 KiB image.
        if (shim) System.arraycopy("SWEETXNU".getBytes(StandardCharsets.US_ASCII), 0, bootB, 6000, 8);
        Files.write(new File(MISC.getParentFile(), "boot_b").toPath(), bootB);
    }
}
