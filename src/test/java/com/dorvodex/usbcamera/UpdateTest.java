/*
 * Drives the app's update flow against an UpdateWebService on a loopback port: each test registers
 * an offered version, opens a preview or settings screen, and waits on dialogs, toasts and served
 * requests. startService points the usbcamera.webservice property at the service and gives the
 * installed package the signer of the "app" key. offer makes the package manager report a chosen
 * signer for the downloaded file, so a matching or differing signer decides between install and
 * deletion. Screens opened through open are tracked and torn down in stopService before the
 * property is restored and the service stops. Keys and signed packages are built once under target
 * and reused.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvodex.usbcamera.webservice.UpdateWebService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

/**
 * The app update: the preview screens check the update web service (its stand-in runs on a
 * loopback port) when they open; the settings screens have an update row.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * PKCS12 store holding the "app" and "other" keys; keys() creates it on first use and later
     * runs reuse it.
     */
    private static final File KEYS = new File("target/update-keys.p12");
    /**
     * Two notes split by one semicolon, which is why the update dialogs' lists are expected to
     * hold 2 rows.
     */
    private static final String NOTES = "修复录像中断;新增照片保存";

    /**
     * Every controller opened by open(), destroyed in stopService; tests that destroy a screen
     * themselves remove it from here first so it is not destroyed twice.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private BaseApplication app;
    private UpdateWebService service;
    private String address;

    @Before
    public void startService() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // start() returns the running service, whose endpoint() is then handed to the app.
        service = new UpdateWebService().start();
        // setProperty returns the previous value, kept in address so stopService can put it back
        // after this test repoints the app at the loopback service.
        address = System.setProperty("usbcamera.webservice", service.endpoint());
        // A static flag, so it is reset here and in stopService to keep one test's "later" choice
        // from suppressing the check in the next test.
        BaseApplication.LATER_UPGRADE = false;
        // the phone's copy of the app is signed with the key "app"
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{signerOf(signedApk("app"))};
    }

    @After
    public void stopService() {
        // Screens are destroyed first, so their checks and downloads end while the service still
        // answers.
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        System.setProperty("usbcamera.webservice", address);
        service.stop();
        BaseApplication.LATER_UPGRADE = false;
    }

    @Test
    public void previewInstallsANewerVersionSignedLikeTheApp() throws Exception {
        // The offered package has the same signer as the installed one, so the download must be
        // kept and installed.
        File apk = offer("app");
        Activity screen = open(Main3Activity.class);
        Dialog upgrade = awaitDialog();
        // The title is the upgrade string followed by the offered version in brackets.
        assertEquals(app.getString(R.string.upgrade) + "(2.1.0)",
                ((TextView) upgrade.findViewById(R.id.id_tv_upgrade_title)).getText().toString());
        assertEquals(2, ((ListView) upgrade.findViewById(R.id.id_lv_upgrade_content)).getAdapter().getCount());

        // id_rl_upgrade starts the download; the completion toast marks its end, after which an
        // ACTION_VIEW intent with the package-archive type must have been started.
        upgrade.findViewById(R.id.id_rl_upgrade).performClick();
        awaitToast(R.string.download_complete);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Comparing bytes proves the saved file is the whole served package, not a partial one.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(download().toPath()));
    }

    @Test
    public void previewDeletesADownloadSignedByAnother() throws Exception {
        // "other" differs from the installed signer, so after downloading the app must delete the
        // file, show the failure toast and start nothing.
        offer("other");
        Activity screen = open(Main3PActivity.class);
        awaitDialog().findViewById(R.id.id_rl_upgrade).performClick();
        awaitToast(R.string.download_failure);
        assertFalse(download().exists());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void laterClosesTheDialogAndSkipsTheCheckFromThenOn() throws Exception {
        offer("app");
        open(Main3Activity.class);
        Dialog upgrade = awaitDialog();
        upgrade.findViewById(R.id.id_rl_later_upgrade).performClick();
        assertFalse(upgrade.isShowing());

        // Request count after the first check; a second preview opened now must add none within
        // 500 ms.
        int checks = service.requests().size();
        open(Main3PActivity.class);
        Thread.sleep(500);
        assertEquals(checks, service.requests().size());
    }

    @Test
    public void previewLeftDuringTheDownloadStopsItAndDeletesThePart() throws Exception {
        offer("app");
        for (Class<? extends Activity> type : List.of(Main3Activity.class, Main3PActivity.class)) {
            // A one-byte file at the download path means the wait below ends only when the app
            // deletes the file, not because nothing was written yet.
            Files.write(download().toPath(), new byte[1]);
            open(type);
            awaitDialog().findViewById(R.id.id_rl_upgrade).performClick();
            // The screen is left right after the download starts; it is removed from screens
            // because it is destroyed here.
            screens.remove(screens.size() - 1).pause().stop().destroy();
            CameraHost.waitFor(() -> !download().exists());
        }
    }

    @Test
    public void settingsRowSaysWhenTheAppIsTheNewest() throws Exception {
        // Offers 2.0.4 signed like the app; the row must answer with a toast instead of an update
        // dialog.
        service.addVersion("cmx", "one_way", "2.0.4", NOTES, signedApk("app"));
        tapUpdateRow(open(SetCameraPActivity.class));
        awaitToast("暂无版本更新");
    }

    @Test
    public void settingsRowShowsTheNotesAndInstallsTheDownload() throws Exception {
        offer("app");
        Activity screen = open(SetCameraActivity.class);
        tapUpdateRow(screen);
        Dialog update = awaitDialog();
        // The settings dialog lists the notes in id_lv_txt_msg, again one row per
        // semicolon-separated part.
        assertEquals(2, ((ListView) update.findViewById(R.id.id_lv_txt_msg)).getAdapter().getCount());
        // In this dialog btn_neg is the button that starts the download.
        update.findViewById(R.id.btn_neg).performClick();
        awaitToast(R.string.download_complete);
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(download().exists());
    }

    @Test
    public void settingsRowShowsANoteWithoutSemicolon() throws Exception {
        // A note with no semicolon must yield a single row.
        service.addVersion("cmx", "one_way", "2.1.0", "修复录像中断", signedApk("app"));
        tapUpdateRow(open(SetCameraPActivity.class));
        assertEquals(1, ((ListView) awaitDialog().findViewById(R.id.id_lv_txt_msg)).getAdapter().getCount());
    }

    @Test
    public void settingsRowBackWhileTheDownloadConnectsCancelsIt() throws Exception {
        offer("app");
        Activity screen = open(SetCameraActivity.class);
        tapUpdateRow(screen);
        awaitDialog().findViewById(R.id.btn_neg).performClick();
        // back on the progress dialog at once, before the download's connection has opened
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Waits until the service has seen the download request, so the back press is tested
        // against a download that did start; no install intent may follow.
        awaitDownloads(1);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void settingsRowLeavingWhileTheDownloadConnectsDoesNotCrash() throws Exception {
        offer("app");
        // Collects exceptions thrown on any thread without its own handler, such as a download
        // thread, instead of ending the run; the old handler is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            int downloads = 0;
            for (Class<? extends Activity> type : List.of(SetCameraActivity.class, SetCameraPActivity.class)) {
                open(type);
                // Removed from screens because it is destroyed below while the download connects.
                ActivityController<? extends Activity> screen = screens.remove(screens.size() - 1);
                tapUpdateRow(screen.get());
                awaitDialog().findViewById(R.id.btn_neg).performClick();
                // leaving at once, while the download's connection is still opening
                screen.pause().stop().destroy();
                // Each loop adds one download, so the expected GET count rises to 1, then 2.
                awaitDownloads(++downloads);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Any uncaught exception from either screen's download would show up here.
        assertEquals(List.of(), crashes);
    }

    /** The service offers version 2.1.0, the app signed with the given key. */
    private File offer(String key) throws Exception {
        File apk = signedApk(key);
        // Every offer uses the same version and notes; only the signer varies.
        service.addVersion("cmx", "one_way", "2.1.0", NOTES, apk);
        // what the phone's package parser reads from the downloaded file
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{signerOf(apk)};
        // Keyed by the absolute path download() returns, so the app must save to exactly that file
        // for its signer check to see this info; that signer is compared with the installed one
        // set in startService.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(download().getAbsolutePath(), archive);
        return apk;
    }

    /** Waits for the service to have served that many downloads, then lets the app's download thread end. */
    private void awaitDownloads(int count) throws InterruptedException {
        // Only requests beginning with "GET " are counted as downloads.
        CameraHost.waitFor(() -> service.requests().stream().filter(r -> r.startsWith("GET ")).count() >= count);
        // The extra 500 ms and the main looper idle let the download thread finish and its posted
        // callbacks run before the caller asserts.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File download() {
        // The directory and file name the app saves the update package under.
        return new File(app.getDownLoadDir(), "UsbCamera.apk");
    }

    private Activity open(Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume, which is when the preview
        // screens run their check.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        return screen.get();
    }

    private static void tapUpdateRow(Activity screen) {
        // The settings list; position 10 in it is the update row.
        ListView list = screen.findViewById(R.id.id_lv_image_set);
        // Selecting position 10 scrolls it into view; once the main looper idles, the list has
        // laid it out as a child.
        list.setSelection(10);
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible position, so with position 7 first visible
        // the update row is child 3.
        list.performItemClick(list.getChildAt(10 - list.getFirstVisiblePosition()), 10, list.getItemIdAtPosition(10));
    }

    private static Dialog awaitDialog() {
        // Polls until the latest dialog exists and is showing; once a newer dialog exists, earlier
        // ones no longer count.
        CameraHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void awaitToast(int text) {
        awaitToast(app.getString(text));
    }

    private static void awaitToast(String text) {
        // Only the latest toast's text is compared, so a matching toast that another toast has
        // followed does not satisfy the wait.
        CameraHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The app's package (the build's app.ap_), signed with the key of that name. */
    private static File signedApk(String key) throws Exception {
        // Cached per key under target, so app.ap_ is signed only once for each key.
        File apk = new File("target/UsbCamera-" + key + ".apk");
        if (!apk.exists()) {
            KeyStore keys = keys();
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keys.getEntry(key,
                    new KeyStore.PasswordProtection("secret".toCharArray()));
            try (ZipFile in = new ZipFile("target/app.ap_"); FileOutputStream out = new FileOutputStream(apk)) {
                // JarSigner writes a signed copy of app.ap_ using the key entry's private key and
                // certificate chain.
                new JarSigner.Builder(entry).build().sign(in, out);
            }
        }
        return apk;
    }

    private static KeyStore keys() throws Exception {
        if (!KEYS.exists()) {
            // Both keys are made in one pass with the running JDK's keytool; a nonzero exit fails
            // the test.
            for (String alias : new String[]{"app", "other"}) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", KEYS.getPath(), "-storepass", "secret", "-alias", alias, "-keyalg", "RSA",
                        "-validity", "3650", "-dname", "CN=" + alias).inheritIO().start();
                assertEquals(0, keytool.waitFor());
            }
        }
        // Loads the store with the same store password the keytool calls set.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS)) {
            keys.load(in, "secret".toCharArray());
        }
        return keys;
    }

    /** The certificate that signed the package's manifest, checked as a package parser does. */
    private static Signature signerOf(File apk) throws Exception {
        // Opened with verification on; an entry's code signers are known only after its data has
        // been read to the end, hence readAllBytes before getCodeSigners.
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            // The first certificate in the first signer's path is the signer's own; its encoded
            // bytes form the Signature compared with the installed package's.
            Certificate certificate = manifest.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0);
            return new Signature(certificate.getEncoded());
        }
    }

    @Test
    public void aReplyThatIsNoVersionInfoDoesNotCrashTheCheck() throws Exception {
        // a service that answers the check with a plain text message
        List<String> answered = new CopyOnWriteArrayList<>();
        // Port 0 takes a free loopback port, read back below to build the address.
        HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/", exchange -> {
            // A well-formed SOAP response whose result is plain text rather than version data.
            byte[] reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<findCammerVersionResponse><findCammerVersionResult>系统维护中</findCammerVersionResult>"
                    + "</findCammerVersionResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
            // Recorded after the reply is sent, so the wait below ends only once the app has its
            // answer.
            answered.add(exchange.getRequestURI().getPath());
        });
        text.start();
        // Repoints the app at this server; stopService restores the earlier value.
        System.setProperty("usbcamera.webservice", "http://127.0.0.1:" + text.getAddress().getPort() + "/");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            tapUpdateRow(open(SetCameraPActivity.class));
            CameraHost.waitFor(() -> !answered.isEmpty());
            // Gives the app 500 ms to handle the reply before checking for uncaught exceptions.
            Thread.sleep(500);
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            // Restores the default handler and frees the port even when the assertion fails.
            text.stop(0);
        }
    }
}
