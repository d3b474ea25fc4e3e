/*
 * Tests the customer-service web page. openPage waits until the server's switches give the page
 * address, opens the page and returns the shadow of its WebView. openPageAndPickImage then calls
 * the page's JavaScript bridge to add an image and answers the chooser with a content URI that
 * Gallery serves. It finally waits for the JavaScript call that hands the result back to the page.
 * Gallery.path is set before the provider is registered, and stopBeforeUpload is checked just
 * before the result is delivered, so a test can make the upload fail.
 */
package com.valrelia.android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.valrelia.android.activity.CustomServiceCenterActivity;
import com.valrelia.android.activity.LicenseAgreementActivity;
import com.valrelia.android.model.WebJsBridge;
import com.valrelia.android.utils.AgreementUtils;
import com.valrelia.android.utils.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(SdkTestRunner.class)
public class CustomerServiceTest extends SdkTest {

    /** The gallery: one picked image, with its file path in the _data column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider, not the test. It is set before
         * setupContentProvider and read on every query.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query gets the same one-row answer, whatever its URI, projection or selection,
            // so the picked URI always resolves to the written file.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void servicePageUploadsThePickedImageAndHandsTheAnswerToThePage() throws Exception {
        ShadowWebView web = openPageAndPickImage();
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains(server.getBaseUrl() + "/files/img"));
        // Keeps what follows /files/ up to the next double quote. For example, a URL containing
        // /files/img7.png" gives img7.png, which is then looked up on the fake server.
        String name = web.getLastLoadedUrl().replaceAll(".*/files/([^\"]+)\".*", "$1");
        // The server must hold exactly the bytes that were written to the picked file.
        assertTrue(Arrays.equals(IMAGE, server.file(name)));
    }

    @Test
    public void anUploadThatCannotReachTheServerIsReportedToThePage() throws Exception {
        stopBeforeUpload = true;
        ShadowWebView web = openPageAndPickImage();
        // With the server stopped, the page must get this exact call, with an upload_failed
        // status.
        assertEquals("javascript:window.handleAnd('{\"responseStatus\":\"upload_failed\"}')", web.getLastLoadedUrl());
    }

    @Test
    public void theServicePageGetsTheGoogleCodeAsGiven() throws Exception {
        init();
        SignInHubActivity.setNextUser("4/0Ab");
        openLoginScreen();
        screens.tap("platformLoginButton1");
        if (screens.top() instanceof LicenseAgreementActivity) {
            screens.tap("agree_button");
        }
        waitFor("the login", new Check() {
            @Override
            public boolean done() {
                return Screens.unityMessages().toString().contains("\"Login\"");
            }
        });
        String page = openPage().getLastLoadedUrl();
        // getQueryParameter decodes the query, so the slash in the code given to the fake sign-in
        // must come back intact after the prefix.
        assertEquals("gcode-4/0Ab", Uri.parse(page).getQueryParameter("refresh_token"));
    }

    /**
     * Bytes written to the picked file and compared with what the server stored.
     */
    private static final byte[] IMAGE = new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /**
     * JUnit makes a fresh instance for each test, so this stays false unless a test sets it.
     */
    private boolean stopBeforeUpload;

    // The game opens the page, whose script calls CalravikJsbrige.addImage(); the player picks an image.
    private ShadowWebView openPageAndPickImage() throws Exception {
        init();
        final ShadowWebView web = openPage();
        Activity page = screens.top();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((WebJsBridge) web.getJavascriptInterface("CalravikJsbrige")).addImage();
        // addImage must have started a chooser for a result on the page activity; that same intent
        // is used below to deliver the result.
        ShadowActivity.IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(image);
        out.write(IMAGE);
        out.close();
        Gallery.path = image.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "test.gallery");
        // The server is stopped only after the file and provider are ready, so picking still works
        // and only the upload can fail.
        if (stopBeforeUpload) {
            server.stop();
        }
        // Delivers RESULT_OK with a URI under the test.gallery authority, so the page resolves it
        // through Gallery.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/images/1")));
        waitFor("the answer handed to the page", new Check() {
            @Override
            public boolean done() {
                // Any load starting this way ends the wait, whether it reports success or failure.
                return web.getLastLoadedUrl().startsWith("javascript:window.handleAnd(");
            }
        });
        return web;
    }

    // The game opens the service page once the server's switches give its address.
    private ShadowWebView openPage() throws Exception {
        final String serviceUrl = server.getBaseUrl() + "/page/service";
        waitFor("the switches", new Check() {
            @Override
            public boolean done() {
                // The page is opened only once this address matches the fake server's service
                // page.
                return serviceUrl.equals(AgreementUtils.getServiceCenterUrl(game));
            }
        });
        ValreLia.getInstance().loadCustomerServicePage();
        screens.settle();
        Activity page = screens.top();
        assertTrue(page instanceof CustomServiceCenterActivity);
        final ShadowWebView web = shadowOf((WebView) page.findViewById(ResourceIds.IdRes.web_view));
        // The loaded URL must be the service address followed by a query string.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith(serviceUrl + "?"));
        return web;
    }
}
