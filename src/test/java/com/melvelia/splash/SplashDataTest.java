/*
 * Checks the data layer end to end: a splash path is encrypted with a product's shared key and,
 * where needed, signed, then imported through SplashUriParser, read back through the content
 * provider and Splash, and compared field by field. Other tests save splashes, export them as
 * links and import them again, check ordering, score levels and cascading deletes in the provider,
 * and check the curve SplashCalculator builds. newestId() returns the highest _id, which each test
 * uses to find the row its last save or import wrote.
 */
package com.melvelia.splash;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.melvelia.splash.model.Location;
import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Session;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashDataProvider;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data jobs, on links each test builds itself, through the classes as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class SplashDataTest {
    // aspects 10,50,90,20,30,40,60,70 then colours 40,60,80,20
    static final String PATH = "/v/1/l/euo/010050090020030040060070040060080020/n/Ann/n/Lee/g/1/age/34/lc/en_GB/cc/GB"
            + "/p/7/practitioner/12/date/2024-03-05/location/Leeds/lat/53.8/lon/-1.55";
    /**
     * Application context for the provider, the key lookup and saving.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    String key(String product) {
        // The key stored for the product; a link only imports under the product whose key
        // encrypted it.
        return ProductParser.findProduct(ctx, product).get("shared_aes_key");
    }

    /** splash://iv/obscured[/signature] as the app reads it, signed with the test key over the obscured segment. */
    Uri link(String path, String aesKey, boolean sign) throws Exception {
        // The IV becomes the host of the splash link and the encrypted text its first path
        // segment.
        String link = "splash://" + SplashUriParser.encryptAes(path, aesKey);
        if (sign) {
            // The signature covers only the text after the last slash, the encrypted segment, and
            // is added as a further segment.
            link += "/" + SplashUriParser.toUrlSafeBase64(sign(link.substring(link.lastIndexOf('/') + 1)));
        }
        return Uri.parse(link);
    }

    String sign(String message) throws Exception {
        // Reads the PKCS#8 test key; the \A delimiter takes the whole stream.
        InputStream in = getClass().getResourceAsStream("/spark_private.pem");
        // Armour lines and all whitespace are stripped, leaving the Base64 body of the key.
        String pem = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("-----[A-Z ]+-----|\\s", "");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(pem))));
        signer.update(message.getBytes("UTF-8"));
        // Standard Base64; link() converts it to the URL-safe form.
        return java.util.Base64.getEncoder().encodeToString(signer.sign());
    }

    int count(Uri uri) {
        // Passing null asks for every column; only the row count is used.
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    int newestId() {
        // Sorting by _id descending puts the last inserted row first; at least one row must exist.
        Cursor c = ctx.getContentResolver().query(SplashDataProvider.SPLASH_CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC");
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();
        return id;
    }

    @Test
    public void importsSignedLinkWithAllRecords() throws Exception {
        // Spark links must be signed, so this one is.
        assertTrue(SplashUriParser.importFromUri(ctx, link(PATH, key("Spark"), true)));
        Splash s = new Splash(ctx, newestId());
        assertEquals("Ann Lee", s.getLearner().joinNames());
        assertEquals(34, (int) s.getLearner().getAge());
        assertEquals(1, (int) s.getLearner().getGender());
        assertEquals("en_GB", s.getLearner().getLanguage());
        assertEquals("GB", s.getLearner().getCountry());
        assertEquals("Spark", s.getSplashUri().getProduct());
        // Import marks the link both verified and signed.
        assertTrue(s.getSplashUri().isVerified() && s.getSplashUri().isSigned());
        SparseArray<SparseIntArray> scores = Splash.getScoresByType(s, Lookup.Code.EUO);
        // EXTRAVERTED reads 90 and BLUE 80, the third value of each list in the path.
        assertEquals(90, scores.get(Lookup.ScoreType.ASPECT.ordinal()).get(Lookup.Style.EXTRAVERTED.ordinal()));
        assertEquals(80, scores.get(Lookup.ScoreType.COLOUR.ordinal()).get(Lookup.Colour.BLUE.ordinal()));
        Session session = s.getProjects().get(0);
        assertEquals(7, (int) session.getProjectId());
        assertEquals(12, (int) session.getPractitionerId());
        // The date-only value in the path is stored as midnight UTC in the app's date format.
        assertEquals("2024-03-05 00:00:00.000+0000", session.getDate());
        assertEquals("Leeds", session.getLocation().getName());
        // A negative longitude comes back intact as a double.
        assertEquals(-1.55, session.getLocation().getLongitude(), 1e-9);
    }

    @Test
    public void rejectsBadLinksAndStoresNothing() throws Exception {
        Uri good = link(PATH, key("Splash-O-Matic"), false);
        // In the splash link the host is the IV, so the encrypted text is path segment 0.
        String obscured = good.getPathSegments().get(0);
        // Swapping the first character between A and B always changes the text while keeping it
        // valid Base64.
        String tampered = "splash://" + good.getHost() + "/" + (obscured.charAt(0) == 'A' ? "B" : "A") + obscured.substring(1);
        Uri signedOther = link(PATH, key("Spark"), false);
        Uri[] bad = {
            link(PATH, "a key of no product here", false),                  // wrong key
            Uri.parse(tampered),                                            // tampered text
            signedOther,                                                    // unsigned link for a signed product
            Uri.parse(signedOther + "/" + SplashUriParser.toUrlSafeBase64(sign("other"))), // bad signature
            link("/v/1/l/no-scores-here", key("Splash-O-Matic"), false),    // bad path
            Uri.parse("splash://" + good.getHost() + "/A"),                 // text not Base64
            Uri.parse(signedOther + "/A"),                                  // signature not Base64
        };
        for (Uri uri : bad) {
            // Each link must be refused; the link itself is the failure message.
            assertFalse(uri.toString(), SplashUriParser.importFromUri(ctx, uri));
        }
        // No refused link left a row behind.
        assertEquals(0, count(SplashDataProvider.SPLASH_CONTENT_URI));
        // The untampered link still imports, showing the failures came from the links themselves.
        assertTrue(SplashUriParser.importFromUri(ctx, good));
    }

    @Test
    public void exportedLinkImportsBackToSameNamesAndScores() {
        Locale.setDefault(new Locale("fa", "IR")); // a device whose digits are not ASCII
        // Each product makes a full round trip; neither needs a signature.
        for (String product : new String[]{"Speed Reading", "Splash-O-Matic"}) {
            Splash splash = Splash.createDefault(ctx, -1);
            splash.getLearner().setNames("Bo Kim");
            Session session = new Session();
            session.setProjectId(3);
            // A timestamp with milliseconds checks that the date comes back exactly.
            session.setDate(new java.util.Date(1700000000123L));
            Location place = new Location();
            place.setName("Hull");
            session.setLocation(place);
            splash.addProject(session);
            Splash.save(splash, ctx, product, true);
            // Saving sets the id on the splash; a null id means the save failed.
            assertNotNull(product, splash.getId());

            // The URL is built from the splash reloaded from the provider, not the object in
            // memory.
            String url = new Splash(ctx, splash.getId()).getSplashUri().toUrl();
            assertTrue(url, url.startsWith("https://app.example/"));
            // MainActivity maps app.example paths onto splash://
            assertTrue(SplashUriParser.importFromUri(ctx, Uri.parse("splash://" + Uri.parse(url).getPath().substring(1))));

            Splash back = new Splash(ctx, newestId());
            // The import writes a new row rather than reusing the original one.
            assertNotEquals(splash.getId(), back.getId());
            assertEquals("Bo Kim", back.getLearner().joinNames());
            assertEquals(product, back.getSplashUri().getProduct());
            for (Lookup.ScoreType type : new Lookup.ScoreType[]{Lookup.ScoreType.ASPECT, Lookup.ScoreType.COLOUR}) {
                // Aspect and colour scores are compared as text, covering both keys and values.
                assertEquals(Splash.getScoresByType(splash, Lookup.Code.EUO).get(type.ordinal()).toString(),
                        Splash.getScoresByType(back, Lookup.Code.EUO).get(type.ordinal()).toString());
            }
            assertEquals(session.getDate(), back.getProjects().get(0).getDate());
            assertEquals("Hull", back.getProjects().get(0).getLocation().getName());
        }
        // Restored so later code formats numbers with ASCII digits.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void listsLoadsAndDeletesThroughProvider() throws Exception {
        Splash older = Splash.createDefault(ctx, 50);
        // Given the older creation date, it must sort first when ordered by date_created.
        older.setDateCreated("2020-01-01 00:00:00.000+0000");
        Splash.save(older, ctx, "Splash-O-Matic", true);
        assertTrue(SplashUriParser.importFromUri(ctx, link(PATH, key("Speed Reading"), false)));
        // The imported splash has the newest id.
        int imported = newestId();

        // Ordering by date_created puts the saved splash before the imported one.
        Cursor list = ctx.getContentResolver().query(SplashDataProvider.SPLASH_CONTENT_URI, new String[]{"_id"}, null, null, "date_created ASC");
        assertTrue(list.moveToFirst());
        assertEquals((int) older.getId(), list.getInt(0));
        assertTrue(list.moveToNext());
        assertEquals(imported, list.getInt(0));
        list.close();

        Splash s = new Splash(ctx, imported);
        SparseArray<String> levels = Splash.getLevelsByType(s, Lookup.Code.EUO).get(Lookup.ScoreType.ASPECT.ordinal());
        // The aspects 10, 50 and 90 from the path read as levels L, M and H.
        assertEquals("L", levels.get(0));
        assertEquals("M", levels.get(1));
        assertEquals("H", levels.get(2));
        // The dominant key is EXTRAVERTED, whose aspect is the 90.
        assertEquals(Lookup.Style.EXTRAVERTED.ordinal(), (int) Splash.getDominantKey(s, Lookup.Code.EUO));
        assertTrue(Splash.hasAspect(s, Lookup.Code.EUO));
        // E has no aspect in this splash, and its dominant key reads 0.
        assertFalse(Splash.hasAspect(s, Lookup.Code.E));
        assertEquals(0, (int) Splash.getDominantKey(s, Lookup.Code.E));
        // Regenerating the first persona's scores with 0 drops the third aspect, the 90, to level
        // L.
        s.getPersonas().get(0).generateScores(0);
        assertEquals("L", Splash.getLevelsByType(s, Lookup.Code.EUO).get(Lookup.ScoreType.ASPECT.ordinal()).get(2));

        // as the gallery deletes: the triggers remove every child row of that splash only
        ctx.getContentResolver().delete(SplashDataProvider.SPLASH_CONTENT_URI, "splash._id = ? ", new String[]{String.valueOf(imported)});
        // No joined rows are left for the deleted id.
        assertEquals(0, count(SplashDataProvider.JOINED_SPLASH_URI.buildUpon().appendEncodedPath(String.valueOf(imported)).build()));
        // What remains is the older splash's rows only: 36 scores, 2 names, 1 link and no project
        // rows.
        assertEquals(36, count(SplashDataProvider.SCORE_URI));
        assertEquals(2, count(SplashDataProvider.LEARNER_NAME_URI));
        assertEquals(1, count(SplashDataProvider.SPLASH_URI_CONTENT_URI));
        assertEquals(0, count(SplashDataProvider.PROJECT_SPLASH_URI));
        // The older splash still loads with the default name.
        assertEquals("My Splash", new Splash(ctx, older.getId()).getLearner().joinNames());

        // two at once: each takes the id of its own splash row, not of a child row
        Splash low = Splash.createDefault(ctx, 10), high = Splash.createDefault(ctx, 90);
        // Both are saved in one call under the same product.
        assertTrue(Splash.saveAll(new ArrayList<>(Arrays.asList(low, high)), ctx, "Splash-O-Matic", true));
        assertEquals("L", Splash.getLevelsByType(new Splash(ctx, low.getId()), Lookup.Code.EUO).get(Lookup.ScoreType.ASPECT.ordinal()).get(0));
        // Each splash reloads with its own level, so each saved object was given its own splash
        // row id.
        assertEquals("H", Splash.getLevelsByType(new Splash(ctx, high.getId()), Lookup.Code.EUO).get(Lookup.ScoreType.ASPECT.ordinal()).get(0));
    }

    @Test
    public void calculatorBuildsPathUsingDataTable() {
        SplashCalculator calculator = new SplashCalculator(ctx);
        SparseIntArray colours = new SparseIntArray();
        SparseIntArray aspects = new SparseIntArray();
        // All eight aspects are 60 and the four colours 25.
        for (int i = 0; i < 8; i++) {
            aspects.put(i, 60);
            if (i < 4) colours.put(i, 25);
        }
        // The data is set on the calculator before calculate() runs.
        calculator.setData(true, colours, aspects);
        // Only the first point is checked.
        SplashCalculator.SplashPoint p = calculator.calculate().get(0);
        assertEquals(5f, p.peakRadius, 1e-4f); // peak radius 2 + 0.6 * 5
        assertTrue(p.valleyRadius < 2);           // so the control ratio comes from t_data3 (peak 5, valley 1)
        // The distance from the peak to its first control point, over the average peak distance,
        // must be 0.6.
        float ratio = (float) Math.hypot(p.controlPoint1.x - p.peak.x, p.controlPoint1.y - p.peak.y) / p.avgPeakDistance;
        assertEquals(0.6f, ratio, 1e-3f);

        RectF box = new RectF(0, 0, 400, 400);
        // Builds the path for a 400 by 400 box with arguments -1 and 0.
        Path path = calculator.getPath(box, -1, 0);
        RectF bounds = new RectF();
        // Passing true makes computeBounds measure the curve itself, not only its control points.
        path.computeBounds(bounds, true);
        // The shape must be wider than 100 and lie wholly inside the box.
        assertTrue(bounds.width() > 100 && box.contains(bounds));
    }
}
