package com.melvelia.splash;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.melvelia.splash.model.Location;
import com.melvelia.splash.model.NamePart;
import com.melvelia.splash.model.Learner;
import com.melvelia.splash.model.Score;
import com.melvelia.splash.model.Scorecard;
import com.melvelia.splash.model.Session;
import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashUri;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.crypto.signers.RSADigestSigner;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMParser;

/**
 * Parses and builds Splash URIs. A URI carries an encrypted path that may be signed; the decrypted
 * path holds lineage records (a person's scores and names) followed by session suffixes.
 */
public class SplashUriParser {
    //<editor-fold desc="Members">
    private static String versionPattern = "v/[0-9]+";
    private static String modePattern = "(?:e|u|o|eu|euo)";
    /**
     * Scores are fixed-width three-digit triples: 24 qualities take 72 digits, 8 aspects take 24
     * and 4 colours take 12. These distinct lengths are what let addScorecards tell the types
     * apart.
     */
    private static String qualityPattern = "(?:(?:[0-9]{3}){24})";
    private static String aspectPattern = "(?:(?:[0-9]{3}){8})";
    private static String colourPattern = "(?:(?:[0-9]{3}){4})";
    /**
     * Names are 1 to 50 characters without "/", so splitting on "/n/" never cuts a name.
     */
    private static String namePattern = "n/[^/]{1,50}";
    private static String generationPattern = "g/[0-9]";
    private static String agePattern = "age/[0-9]{1,3}";
    private static String localePattern = "lc/[\\w-]+";
    private static String countryPattern = "cc/[\\w -]+";
    private static String datePattern = "date/[0-9]{4}-[0-9]{2}-[0-9]{2}(?: [0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}[+-][0-9]{4})?";
    private static String practitionerPattern = "practitioner/[0-9]+";
    /**
     * The pattern limits digit counts, not the numeric range, so "lat/99.5" passes.
     */
    private static String longitudePattern = "lon/-?[0-9]{1,3}(?:\\.[0-9]{1,8})?";
    private static String latitudePattern = "lat/-?[0-9]{1,2}(?:\\.[0-9]{1,8})?";
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static String attributePattern =
            "(?:" + modePattern + "/)?" +
            qualityPattern + "?" +
            aspectPattern + "?" +
            colourPattern + "?";
    /**
     * A lineage record has one to five attribute blocks, then at least one name, then optional
     * generation, age, locale and country in that fixed order.
     */
    private static String lineagePattern =
            "l(?:/" + attributePattern + "){1,5}" +
            "(?:/" + namePattern + ")+" +
            "(?:/" + generationPattern + ")?" +
            "(?:/" + agePattern + ")?" +
            "(?:/" + localePattern + ")?" +
            "(?:/" + countryPattern + ")?";
    private static String locationPattern =
            "location/[\\w -]{1,50}(?:/" + latitudePattern + "/" + longitudePattern + ")?";
    private static String suffixPattern =
            "(?:/p/[0-9]+)?" +
            "(?:/" + practitionerPattern + ")?" +
            "(?:/" + datePattern + ")?" +
            "(?:/" + locationPattern + ")?";
    /**
     * Three capture groups: the version, the run of lineage records and the run of suffixes.
     * matchGroups drops empty groups, so parseRecords cannot rely on their positions and instead
     * re-tests each captured string against each part.
     */
    private static String uriPattern = "^(?:/(" + versionPattern + "))?" +
        "((?:/" + lineagePattern + ")+)" +
        "((?:" + suffixPattern + ")*)/?$";
    //</editor-fold>

    //<editor-fold desc="Security provider">
    static {
        // Register Spongy Castle as the preferred security provider
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }
    //</editor-fold>

    //<editor-fold desc="Parsing">
    /**
     * Parse the session suffix of a Splash URI (project, practitioner, date and location) and link the session to the
     * given records.
     *
     * @param uri
     * The suffix part of a Splash URI.
     *
     * @param splashRecords
     * The records to link the parsed session to.
     *
     * @return Returns the parsed session
     */

    public static Session parseUri(String uri, ArrayList<Splash> splashRecords) {
        // Every record passed in is linked to the returned session, even when the suffix does not
        // match and the session stays empty. parseRecords calls this once per "/p/" block, so each
        // record ends up pointing at the last block's session, while every session lists all
        // records.
        Session session = new Session();

        // Grab all parts of the URI up to and including the practitioner knowledge suffix
        String sessionPattern = "^(/p/[0-9]*)?(/" + practitionerPattern + ")?(/" + datePattern + ")?(/" + locationPattern + ")?$";
        // The project number is matched with [0-9]* here rather than + because parseRecords
        // prefixes "/p/" to every suffix block. "/practitioner/5" arrives as "/p//practitioner/5",
        // which still matches; the bare "/p/" group then fails every test below and is ignored.
        // The pattern is anchored, so any unrecognised text makes the whole suffix yield nothing.
        ArrayList<String> sessionGroups = SplashUriParser.matchGroups(uri, sessionPattern);

        // Each group is tested as project, practitioner, date and then location; the first test
        // that sets a value moves on to the next group.
        groups:
        for (String group : sessionGroups) {
            ArrayList<String> projectSource = SplashUriParser.matchGroups(group, "^(/p/[0-9]+)$");
            for (String line : projectSource) {
                for (String piece : line.split("/p/")) {
                    if (piece.length() > 0) {
                        // A project id that fails to parse, including one beyond
                        // Integer.MAX_VALUE, stays 0 and is ignored, just like an explicit 0.
                        Integer projectId = 0;

                        try {
                            projectId = Integer.decode(piece);
                        }
                        catch (Exception e) {

                        }

                        if (projectId > 0) {
                            session.setProjectId(projectId);
                            continue groups;
                        }
                    }

                }
            }

            ArrayList<String> practitionerSource = SplashUriParser.matchGroups(group, "^(/" + practitionerPattern + ")$");
            for (String line : practitionerSource) {
                for (String piece : line.split("/practitioner/")) {
                    if (piece.length() > 0) {
                        // Same rule as the project id: only a positive id that parses is kept.
                        Integer practitionerId = 0;

                        try {
                            practitionerId = Integer.decode(piece);
                        }
                        catch (Exception e) {

                        }

                        if (practitionerId > 0) {
                            session.setPractitionerId(practitionerId);
                            continue groups;
                        }
                    }

                }
            }

            ArrayList<String> dateSource = SplashUriParser.matchGroups(group, "^(/" + datePattern + ")$");
            for (String line : dateSource) {
                for (String piece : line.split("/date/")) {
                    if (piece.length() > 0) {
                        Date date = null;
                        // A fixed locale and UTC make the parsed day independent of device
                        // settings.
                        SimpleDateFormat format = new SimpleDateFormat(piece.length() > 10 ? "yyyy-MM-dd HH:mm:ss.SSSZ" : "yyyy-MM-dd", Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));

                        try {
                            date = format.parse(piece);
                        }
                        catch (ParseException e) {

                        }

                        if (date != null) {
                            session.setDate(date);
                            continue groups;
                        }
                    }

                }
            }

            // Grab optional location data
            ArrayList<String> locationSource = SplashUriParser.matchGroups(group,
                "(location/[\\w -]{1,50})" +
                "(?:/(" + latitudePattern + ")/(" + longitudePattern + "))?"
            );

            // The location regex captures name, latitude and longitude as separate strings in that
            // order, which addLocation relies on. Coordinates only ever arrive as a pair following
            // a name.
            if (locationSource.size() > 0) {
                SplashUriParser.addLocation(locationSource, session);
                session.updateLocation();
            }
        }

        for (Splash splash : splashRecords) {
            session.addProject(splash);
            splash.addProject(session);
        }

        return session;
    }

    /**
     * Import the records held in an encrypted Splash URI. The host holds the IV, the first path segment the encrypted
     * path and the optional second segment its signature.
     *
     * @param context
     * The context used to load the stored products and save the records.
     *
     * @param uri
     * The encrypted Splash URI.
     *
     * @return Returns true if records were parsed, verified where a public key is known, and saved; false otherwise.
     */

    public static boolean importFromUri(Context context, Uri uri) {
        boolean isValid = false;
        ArrayList<Splash> parsedRecords = null;
        String iv = "";
        String encryptedPath = "";
        String asciiPath = "";
        String signature = "";
        String encryptionKey = "";
        String publicKey = "";

        if (uri.getHost().length() > 0 && uri.getPath().length() > 0) {
            iv = SplashUriParser.toStandardBase64(uri.getHost()).trim();
            List<String> segments = uri.getPathSegments();

            if (segments.size() > 0) {
                // asciiPath keeps the segment as received, because the signature is checked over
                // these exact URL-safe characters, not over the converted Base64 or the decrypted
                // text.
                asciiPath = segments.get(0).trim();
                encryptedPath = SplashUriParser.toStandardBase64(asciiPath);

                if (segments.size() > 1) {
                    signature = SplashUriParser.toStandardBase64(segments.get(1).trim());
                }
            }

            if (iv.length() > 0 && encryptedPath.length() > 0) {
                // Get the stored products along with their keys
                List<HashMap<String, String>> products = ProductParser.loadProducts(context);

                if (products != null) {
                    // Products are tried in stored order, and those without a shared key are
                    // skipped. The first key whose output passes isValidPath is taken and the loop
                    // stops, even if that product's signature check then fails.
                    for (HashMap<String, String> product : products) {
                        String aesKey = product.get("shared_aes_key");

                        if (aesKey != null) {
                            encryptionKey = aesKey;
                        } else {
                            continue;
                        }

                        // Attempt to decrypt using the product's shared key
                        String decryptedPath = SplashUriParser.decryptAes(encryptedPath, encryptionKey, iv);

                        // An empty result marks a failed decryption. A key that does yield text is
                        // still rejected unless that text passes isValidPath.
                        if (decryptedPath.length() > 0) {
                            if (SplashUriParser.isValidPath(decryptedPath)) {
                                String name = product.get("name");
                                publicKey = product.get("public_rsa_key");
                                // Reset so that the result can only come from this product's own
                                // check.
                                isValid = false;

                                if (publicKey != null && publicKey.length() > 0) {
                                    boolean verified = SplashUriParser.verifySignature(signature, publicKey, asciiPath);
                                    isValid = verified;
                                }

                                // Records are parsed in only two cases: the product has a public
                                // key and a signature was sent and verifies, or the product has
                                // no public key and no signature was sent. A key
                                // with no signature, or a signature with no key, yields no
                                // records.
                                if ((publicKey != null && publicKey.length() > 0 && signature.length() > 0 && isValid) || ((publicKey == null || publicKey.length() <= 0) && signature.length() <= 0)) {
                                    parsedRecords = SplashUriParser.parseRecords(decryptedPath);
                                    if (parsedRecords != null && parsedRecords.size() > 0) {
                                        for (Splash parsedRecord : parsedRecords) {
                                            SplashUri splashUri = parsedRecord.getSplashUri();
                                            splashUri.setIv(iv);
                                            splashUri.setObscured(encryptedPath);
                                            splashUri.setProduct(name);
                                            splashUri.setSignature(signature);
                                            splashUri.setUnobscured(decryptedPath);
                                            splashUri.setVerified(isValid);
                                        }
                                    }
                                }

                                // The decrypted path overwrites the key variable. The final test
                                // only needs it non-empty, and isValidPath has already required a
                                // non-empty path.
                                encryptionKey = decryptedPath;
                                break;
                            }
                        }
                    }
                } else {
                    // With no stored products there is no key to try.
                    return false;
                }
            }
        }

        // Repeats the acceptance rule above and also requires at least one parsed record. A path
        // that decrypts and verifies but yields no complete record is not saved.
        if (
            (
                encryptionKey.length() > 0 &&
                (
                    (
                        publicKey != null && publicKey.length() > 0 &&
                        signature.length() > 0 && isValid
                    ) ||
                    (
                        (publicKey == null || publicKey.length() <= 0) &&
                        signature.length() <= 0
                    )
                )
            ) &&
            parsedRecords != null && parsedRecords.size() > 0
        ) {
            return SplashUriParser.saveRecords(context, parsedRecords);
        }

        return false;
    }
    //</editor-fold>

    //<editor-fold desc="Helpers">
    /**
     * Convert a URL-safe base 64 string to a more widely-supported standard one
     *
     * @param source The string to convert
     * @return Returns a string modified as per the URL-safe base 64 table to standard base 64
     */
    public static String toStandardBase64(String source) {
        // Inverse of toUrlSafeBase64: "-" becomes "+", "_" becomes "/" and "*" becomes "=", so
        // "ab-_**" turns into "ab+/==". The URL-safe form keeps "/" and "=" out of the URI host
        // and path, where "/" would split segments.
        String standardBase64 = source;
        standardBase64 = standardBase64.replace("-", "+");
        standardBase64 = standardBase64.replace("_", "/");
        standardBase64 = standardBase64.replace("*", "=");
        return standardBase64;
    }

    /**
     * Decrypt a Base64 string with a shared key and IV
     *
     * @param source
     * The encrypted text in Base64.
     * @param secret
     * The shared key; its first 16 bytes are used.
     * @param initVector
     * The IV in Base64.
     * @return The decrypted string, or an empty string on failure.
     */
    public static String decryptAes(String source, String secret, String initVector) {
        // Only bytes 0 to 15 of the UTF-8 encoded secret form the key, so two secrets that share
        // their first 16 bytes decrypt alike. Non-ASCII characters take more than one byte each. A
        // caught failure returns an empty string, which importFromUri treats as a wrong key.
        byte[] data;
        byte[] key;
        byte[] iv;
        try {
            data = Base64.decode(source, Base64.DEFAULT);
            key = secret.getBytes("UTF-8");
            iv = Base64.decode(initVector, Base64.DEFAULT);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e("com.melvelia.splash.SplashURIParser", e.toString());
            return "";
        }

        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            KeyParameter cipherParameters = new KeyParameter(key, 0, 16);
            cipher.init(false, new ParametersWithIV(cipherParameters, iv));
            // The buffer can be larger than the result; it is cut to the sum of the counts the two
            // calls return.
            byte[] buffer = new byte[cipher.getOutputSize(data.length)];
            int processedBlocksCount = cipher.processBytes(data, 0, data.length, buffer, 0);
            int copyFromStartPosition = processedBlocksCount + cipher.doFinal(buffer, processedBlocksCount);
            buffer = Arrays.copyOfRange(buffer, 0, copyFromStartPosition);

            return new String(buffer, "UTF-8");
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Use regular expressions to match groups in a given source using a given filter
     *
     * @param source
     * The source text on which to perform the match
     *
     * @param filter
     * The REGEX filter to apply on the source
     *
     * @return
     * Returns a list of strings that were matched in a given source using a specific filter
     */
    public static ArrayList<String> matchGroups(String source, String filter) {
        // Collects groups 1..n of every successive find(), in order, skipping null and empty ones,
        // so a position in the result does not tell which group produced it. Group 0 is never
        // included, and no match gives an empty list.
        ArrayList<String> groups = new ArrayList();
        Pattern pattern = Pattern.compile(filter);
        Matcher m = pattern.matcher(source);

        while (m.find()) {
            for (int i = 1; i <= m.groupCount(); i++) {
                String group = m.group(i);
                if (group != null && group.length() > 0) {
                    groups.add(group);
                }
            }
        }

        return groups;
    }

    /**
     * Add names to the person passed in according to the Splash lineage pattern
     * @param sources Source texts from which the names should be parsed
     * @param learner The person for whom the names should be declared
     */
    public static void addNames(ArrayList<String> sources, Learner learner) {
        // Each source is a run like "/n/Ann/n/Bo", which splits into "", "Ann" and "Bo". Positions
        // continue from the person's current name count, so names keep URI order starting at 0.
        // Names that are blank after trimming are skipped.
        for (String source : sources) {
            for (String nameData : source.split("/n/")) {
                if (nameData.length() > 0) {
                    String name = nameData.trim();

                    if (name.length() > 0) {
                        NamePart namePart = new NamePart();
                        namePart.setValue(name);
                        namePart.setIndex(learner.getNames().size());
                        namePart.setLearner(learner);
                        learner.addName(namePart);
                    }
                }
            }
        }
    }

    /**
     * Add a location, with latitude and longitude as optional data, to the session
     * @param sources
     * Source strings that need to be processed for location information
     * @param session
     * The session that receives the location
     */
    public static void addLocation(ArrayList<String> sources, Session session) {
        // Strings are read in order. A name starts a new Location and discards any earlier one
        // along with its coordinates. Latitude and longitude are applied only after a name and are
        // dropped otherwise. Only the last location is attached.
        Location location = null;

        sources:
        for (String source : sources) {
            ArrayList<String> groups = matchGroups(source, "^location/([\\w -]{1,50})$");

            for (String match : groups) {
                location = new Location();
                location.setName(match);
                continue sources;
            }

            groups = matchGroups(source, "^(" + latitudePattern + ")$");

            for (String match : groups) {
                try {
                    Double lat = Double.parseDouble(match.replace("lat/", ""));
                    if (location != null) {
                        location.setLatitude(lat);
                        continue sources;
                    }
                } catch (Exception e) {

                }
            }

            groups = matchGroups(source, "^(" + longitudePattern + ")$");

            for (String match : groups) {
                try {
                    Double lon = Double.parseDouble(match.replace("lon/", ""));
                    if (location != null) {
                        location.setLongitude(lon);
                        break;
                    }
                } catch (Exception e) {

                }
            }
        }

        if (location != null) {
            location.setSession(session);
            session.setLocation(location);
        }
    }

    /**
     * Create a new scorecard group.
     *
     * @param mode
     * The mode to apply to this creation.
     *
     * @return A new, empty scorecard group for the mode
     */
    public static Scorecard createGroup(String mode) {
        Scorecard scorecardGroup = new Scorecard();
        scorecardGroup.setKey(mode);

        return scorecardGroup;
    }

    /**
     * Convert our standard base 64 to a URL-friendly base 64 string
     *
     * @param source
     * The string to convert
     *
     * @return Returns a string modified as per the URL-safe base 64 table
     */
    public static String toUrlSafeBase64(String source) {
        // Padding "=" is written as "*" rather than dropped, so toStandardBase64 can restore it
        // exactly.
        return source.replace("+", "-").replace("/", "_").replace("=", "*");
    }

    /**
     * Generates a new random {@code Initialization Vector}.
     *
     * @return a random <i>IV</i>
     */
    public static byte[] randomIv() {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    /**
     * Encrypt a string with a shared key and a random IV
     *
     * @param source
     * The text to encrypt.
     *
     * @param secret
     * The shared key; its first 16 bytes are used.
     *
     * @return The URL-safe Base64 IV and encrypted text joined by a slash, or an empty string on failure.
     */
    public static String encryptAes(String source, String secret) {
        // A fresh random IV is drawn on each call, so the same text and secret encrypt differently
        // every time. The result "iv/ciphertext" uses the URL-safe alphabet and fits the host and
        // first path segment that importFromUri reads.
        byte[] data;
        byte[] key;
        byte[] iv;
        try {
            data = source.getBytes("UTF-8");
            key = secret.getBytes("UTF-8");
            iv = randomIv();
        } catch (UnsupportedEncodingException e) {
            Log.e("com.melvelia.splash.SplashURIParser", e.toString());
            return "";
        }

        String encryptedString = "";
        String ivString = "";

        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            KeyParameter cipherParameters = new KeyParameter(key, 0, 16);
            cipher.init(true, new ParametersWithIV(cipherParameters, iv));
            byte[] buffer = new byte[cipher.getOutputSize(data.length)];
            int processedBlocksCount = cipher.processBytes(data, 0, data.length, buffer, 0);
            int copyFromStartPosition = processedBlocksCount + cipher.doFinal(buffer, processedBlocksCount);
            buffer = Arrays.copyOfRange(buffer, 0, copyFromStartPosition);
            ivString = new String(Base64.encode(iv, Base64.NO_WRAP), "UTF-8");
            encryptedString = new String(Base64.encode(buffer, Base64.NO_WRAP), "UTF-8");
            ivString = toUrlSafeBase64(ivString);
            encryptedString = toUrlSafeBase64(encryptedString);
            return ivString + "/" + encryptedString;
        }
        catch (Exception e) {

        }

        // A failure returns the empty string.
        return encryptedString;
    }

    /**
     * Check if the signature over the passed in message is valid for the given public key.
     *
     * @param signature
     * The signature to verify as a byte array.
     *
     * @param publicKey
     * The public key to verify with.
     *
     * @param message
     * The full URI or base path that was signed, encoded with UTF-8.
     *
     * @return True if the signature is valid, false otherwise.
     */
    public static boolean checkSignature(byte[] signature, RSAKeyParameters publicKey, byte[] message) {
        // The message must be exactly the bytes that were signed. importFromUri passes the UTF-8
        // bytes of the URL-safe ciphertext segment.
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        signer.init(false, publicKey);
        signer.update(message, 0, message.length);

        return signer.verifySignature(signature);
    }

    /**
     * Check if the signature over the passed in path is valid for the given public key.
     *
     * @param signature
     * The signature to verify, Base64 encoded.
     *
     * @param key
     * The public key in PEM format with header and footer.
     *
     * @param path
     * The full URI or base path to verify the signature against.
     *
     * @return True if the signature is valid, false otherwise.
     */
    public static boolean verifySignature(String signature, String key, String path) {
        // Bad key
        RSAKeyParameters publicKey = parsePublicKey(key);
        // An unreadable key makes verification fail rather than throw.
        if (publicKey == null) {
            return false;
        }

        byte[] binarySignature;
        byte[] binaryPath;
        try {
            binarySignature = Base64.decode(signature, Base64.DEFAULT);
            binaryPath = path.getBytes("UTF-8");
        }
        catch (Exception e) {
            Log.e("com.melvelia.splash.SplashURIParser", e.toString());
            return false;
        }

        return SplashUriParser.checkSignature(binarySignature, publicKey, binaryPath);
    }

    /**
     * Convert a product's public key from a PEM encoded string to key parameters.
     *
     * @param source
     * A public key in PEM format with headers and footers.
     *
     * @return
     * Returns the public key parameters if the key is successfully parsed, null otherwise.
     */
    public static RSAKeyParameters parsePublicKey(String source) {
        // Returns null when reading fails or the PEM holds an object of any type other than SubjectPublicKeyInfo, so
        // callers can treat null as a bad key.
        PEMParser pemReader = null;

        try {
            StringReader stringReader = new StringReader(source);
            pemReader = new PEMParser(stringReader);
            Object publicKeyObject = pemReader.readObject();

            if (publicKeyObject instanceof SubjectPublicKeyInfo) {
                SubjectPublicKeyInfo keyInfo = (SubjectPublicKeyInfo) publicKeyObject;
                return (RSAKeyParameters) PublicKeyFactory.createKey(keyInfo);
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e("com.melvelia.splash.SplashURIParser", e.toString());
            return null;
        }
    }
    
    /**
     * To avoid evaluation of URIs that are not in the correct format
     * @param path The decrypted path text
     * @return True if the path is valid, false otherwise
     */
    public static boolean isValidPath(String path) {
        // matches() requires the whole path to fit uriPattern, so any trailing text rejects it.
        // parseRecords splits the path with the same pattern.
        Pattern pattern = Pattern.compile(uriPattern);
        Matcher matcher = pattern.matcher(path);
        return matcher.matches();
    }

    /**
     * Parse a Splash URI practitioner lineages which begin with a record following the /l/ pattern followed by as many
     * project records as they provide.
     *
     * @param path
     * A Splash URI path that points to a valid lineage.
     *
     * @return
     * Returns a list of records parsed from the path. Returns null if the path does not match Splash URI standards.
     */
    public static ArrayList<Splash> parseRecords(String path) {
        boolean isValidPath = false;
        ArrayList<Splash> parsedRecords = new ArrayList<Splash>();
        // The version stays 0 when the path has no "v/" part or it does not parse. The last
        // version found applies to every record.
        Integer version = 0;

        ArrayList<String> uriGroups = SplashUriParser.matchGroups(path, uriPattern);

        for (String uriGroup : uriGroups) {
            ArrayList<String> versionSource = SplashUriParser.matchGroups(uriGroup, "^(" + versionPattern + ")$");
            for (String line : versionSource) {
                version = 0;
                try {
                    version = Integer.decode(line.replace("v/", ""));
                } catch (NumberFormatException e) {
                    version = 0;
                }
            }

            ArrayList<String> lineageSource = SplashUriParser.matchGroups(uriGroup, "^((?:/" + lineagePattern + ")+)$");
            for (String line : lineageSource) {
                // Splitting "/l/A/l/B" gives "", "A" and "B". The prefix is put back so that
                // parseRecord's anchored pattern matches each record on its own. No field allows
                // "/", so "/l/" occurs only at record boundaries.
                for (String lineageRecord : line.split("/l/")) {
                    if (lineageRecord.length() > 0) {
                        lineageRecord = "/l/" + lineageRecord;
                        Splash newRecord = parseRecord(lineageRecord);
                        if (newRecord == null) {
                            continue;
                        }

                        // A record is kept only if its person has at least one name part and it
                        // has at least one scorecard group, each holding at least one scorecard.
                        // Other records are dropped without notice.
                        Learner learner = newRecord.getLearner();
                        isValidPath = learner != null;
                        if (isValidPath) {
                            ArrayList<NamePart> namePartList = learner.getNames();
                            isValidPath = namePartList != null;
                            if (isValidPath) {
                                isValidPath = namePartList.size() > 0;
                            }
                        }
                        if (isValidPath) {
                            ArrayList<Scorecard> scorecardGroupList = newRecord.getPersonas();
                            isValidPath = scorecardGroupList != null;
                            if (isValidPath) {
                                isValidPath = scorecardGroupList.size() > 0;
                                if (isValidPath) {
                                    for (Scorecard sg : scorecardGroupList) {
                                        ArrayList<Score> scoreList = sg.getScores();
                                        isValidPath = scoreList != null;
                                        if (isValidPath) {
                                            isValidPath = scoreList.size() > 0;
                                        }
                                        if (!isValidPath) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (isValidPath) {
                            // Link a new URI entry holding the version to the record
                            SplashUri splashUri = new SplashUri();
                            splashUri.setVersion(version);
                            splashUri.setSplash(newRecord);
                            newRecord.setSplashUri(splashUri);
                            parsedRecords.add(newRecord);
                        }
                    }
                }
            }

            ArrayList<String> suffixSource = SplashUriParser.matchGroups(uriGroup, "^((?:" + suffixPattern + ")*)$");
            for (String line : suffixSource) {
                // Each suffix block is split at "/p/" and re-prefixed: "/p/3/practitioner/5/p/4"
                // becomes "/p/3/practitioner/5" and "/p/4", and each is parsed into its own
                // session.
                for (String suffix : line.split("/p/")) {
                    if (suffix.length() > 0) {
                        parseUri("/p/" + suffix, parsedRecords);
                    }
                }
            }

            // Set once any part of the path matched. A matching path therefore returns a list,
            // possibly empty, and null is returned only when uriPattern found nothing.
            isValidPath = true;
        }

        if (isValidPath) {
            return parsedRecords;
        }

        return null;
    }

    /**
     * Parse a record in Splash format
     *
     * @param path
     * A lineage path made up of scorecard collections and name parts
     *
     * @return A parsed Record instance or null if the path does not match Splash standards
     */
    public static Splash parseRecord(String path) {
        // Each captured string is tried in turn as scores, names, generation, age, locale and then
        // country, and the first kind it fills ends its turn. The record date is the time of
        // parsing, not a value from the URI.
        Splash newRecord = null;

        ArrayList<String> recordSource = SplashUriParser.matchGroups(path,
            "^/l" +
            "((?:/" + attributePattern + "){1,5})" +
            "((?:/" + namePattern + ")+)" +
            "(?:/(" + generationPattern + "))?" +
            "(?:/(" + agePattern + "))?" +
            "(?:/(" + localePattern + "))?" +
            "(?:/(" + countryPattern + "))?" +
            "$"
        );

        if (recordSource.size() > 0) {
            newRecord = new Splash();
            newRecord.setDateCreated(new Date());
            Learner learner = new Learner();
            newRecord.setLearner(learner);
            learner.setProject(newRecord);

            for (String line : recordSource) {
                // Parse scorecards, names, generation, age, locale and country in turn
                ArrayList<String> scorecardSource = SplashUriParser.matchGroups(line, "(?:/(" + modePattern + ")/)?(" + qualityPattern + ")?(" + aspectPattern + ")?(" + colourPattern + ")?");
                
                // The score regex is unanchored with every part optional, so find() walks the
                // whole block and returns only non-empty pieces: bare mode codes and digit runs,
                // without slashes. A line counts as scores only if the record then holds a group.
                if (scorecardSource.size() > 0) {
                    SplashUriParser.addScorecards(scorecardSource, newRecord);
                    ArrayList<Scorecard> scorecardGroupList = newRecord.getPersonas();
                    if (scorecardGroupList != null && scorecardGroupList.size() > 0) {
                        continue;
                    }
                }

                ArrayList<String> namePartSource = SplashUriParser.matchGroups(line, "^((?:/" + namePattern + ")+)$");
                
                if (namePartSource.size() > 0) {
                    SplashUriParser.addNames(namePartSource, learner);
                    ArrayList<NamePart> namePartList = learner.getNames();
                    if (namePartList != null && namePartList.size() > 0) {
                        continue;
                    }
                }
                
                ArrayList<String> generationSource = SplashUriParser.matchGroups(line, "^(" + generationPattern + ")$");
                
                if (generationSource.size() > 0) {
                    // The pattern allows a single digit, and a generation of 0 is kept.
                    Integer generation = null;
                    for (String source : generationSource) {
                        for (String record : source.split("g/")) {
                            if (record.length() > 0) {
                                generation = null;
                                try {
                                    generation = Integer.decode(record);
                                } catch (Exception e) {}
                            }
                        }
                    }
                    if (generation != null) {
                        learner.setGender(generation);
                        continue;
                    }
                }
                
                ArrayList<String> ageSource = SplashUriParser.matchGroups(line, "^(" + agePattern + ")$");
                
                if (ageSource.size() > 0) {
                    Integer age = null;
                    for (String source : ageSource) {
                        for (String record : source.split("age/")) {
                            if (record.length() > 0) {
                                age = null;
                                try {
                                    age = Integer.parseInt(record);
                                } catch (Exception e) {}
                            }
                        }
                    }
                    // An age of 0 is not stored.
                    if (age != null && age > 0) {
                        learner.setAge(age);
                        continue;
                    }
                }
                
                ArrayList<String> localeSource = SplashUriParser.matchGroups(line, "^(" + localePattern + ")$");
                
                if (localeSource.size() > 0) {
                    String locale = null;
                    for (String source : localeSource) {
                        for (String record : source.split("lc/")) {
                            if (record.length() > 0) {
                                locale = record.trim();
                            }
                        }
                    }
                    if (locale != null && locale.length() > 0) {
                        learner.setLanguage(locale);
                        continue;
                    }
                }
                
                ArrayList<String> countrySource = SplashUriParser.matchGroups(line, "^(" + countryPattern + ")$");
                
                if (countrySource.size() > 0) {
                    String country = null;
                    for (String source : countrySource) {
                        for (String record : source.split("cc/")) {
                            if (record.length() > 0) {
                                country = record.trim();
                            }
                        }
                    }
                    if (country != null && country.length() > 0) {
                        learner.setCountry(country);
                    }
                }
            }
        }

        return newRecord;
    }

    /**
     * Add scorecard groups parsed from the sources to the record, one group per mode
     *
     * @param sources
     * Sources for parsing score card data
     * @param record
     * The record that receives the scorecard groups
     */
    public static void addScorecards(ArrayList<String> sources, Splash record) {
        Map<String, Scorecard> scorecardSet = new HashMap<String, Scorecard>();
        String mode = Lookup.codes[Lookup.Code.EUO.ordinal()];

        for (String source : sources) {
            // A bare mode string switches the mode for every score string after it, until the next
            // mode. Scores before any mode go under the EUO code set above. Score strings that
            // share a mode are appended to one group.
            ArrayList<String> modeSource = SplashUriParser.matchGroups(source, "^(" + modePattern + ")$");
            
            if (modeSource.size() > 0) {
                for (String line : modeSource) {
                    mode = line;
                    break;
                }
                continue;
            }

            // The option table is rebuilt for each source string. It maps a score type ordinal to
            // its digit pattern and to the first and last key it fills.
            SparseArray<HashMap<String, Object>> scoreOptions = new SparseArray(3);

            HashMap<String, Object> scoreMap = new HashMap<String, Object>();
            scoreMap.put("regex", qualityPattern);
            scoreMap.put("minKey", Lookup.Trait.ADAPTABLE.ordinal());
            scoreMap.put("maxKey", Lookup.Trait.EMPATHETIC.ordinal());
            scoreOptions.put(Lookup.ScoreType.QUALITY.ordinal(), scoreMap);

            scoreMap = new HashMap<String, Object>();
            scoreMap.put("regex", aspectPattern);
            scoreMap.put("minKey", Lookup.Style.INSPIRATION_DRIVEN.ordinal());
            scoreMap.put("maxKey", Lookup.Style.PEOPLE_FOCUSSED.ordinal());
            scoreOptions.put(Lookup.ScoreType.ASPECT.ordinal(), scoreMap);

            scoreMap = new HashMap<String, Object>();
            scoreMap.put("regex", colourPattern);
            scoreMap.put("minKey", Lookup.Colour.YELLOW.ordinal());
            scoreMap.put("maxKey", Lookup.Colour.GREEN.ordinal());
            scoreOptions.put(Lookup.ScoreType.COLOUR.ordinal(), scoreMap);

            // Types are tried from the QUALITY ordinal down to the COLOUR ordinal, so ASPECT is
            // visited only if its ordinal lies between them, and ordinals with no entry are
            // skipped. The three patterns are anchored and differ in length (72, 24 and 12
            // digits), so at most one matches, and the first match ends the search.
            scoreTypes:
            for (int i = Lookup.ScoreType.QUALITY.ordinal(); i >= Lookup.ScoreType.COLOUR.ordinal(); i--) {
                scoreMap = scoreOptions.get(i);
                
                if (scoreMap == null) {
                    continue;
                }
                
                ArrayList<String> scoreSource = SplashUriParser.matchGroups(source, "^(" + scoreMap.get("regex") + ")$");
                
                if (scoreSource.size() > 0) {
                    for (String line : scoreSource) {
                        // Create the group for this mode if needed
                        if (scorecardSet.get(mode) == null) {
                            scorecardSet.put(mode, SplashUriParser.createGroup(mode));
                        }

                        Integer minKey = (Integer) scoreMap.get("minKey");
                        Integer maxKey = (Integer) scoreMap.get("maxKey");
                        int offset = 0;
                        
                        // Each score takes three digits
                        for (int j = minKey; j <= maxKey; j++) {
                            // Key j reads the digits at offset to offset+2. A 72-digit quality
                            // line fills 24 keys from ADAPTABLE to EMPATHETIC, a 24-digit aspect
                            // line fills 8 and a 12-digit colour line fills 4, so each key range
                            // must span that many ordinals for the triples to line up.
                            int end = offset + 3;
                            Integer points = 0;
                            
                            try {
                                // Leading zeros are stripped because Integer.decode reads a
                                // leading 0 as octal. "007" becomes "7" and gives 7 points, while
                                // "000" keeps its last zero through the (?!$) lookahead and gives
                                // 0. A triple that fails to parse, or that lies past the end of
                                // the line, leaves 0 points.
                                points = Integer.decode(line.substring(offset, end).replaceFirst("^0+(?!$)", ""));
                            }
                            catch (Exception e) {
                            
                            }
                            
                            Score score = new Score();
                            score.setValue(points);
                            score.setKeyType(i);
                            score.setKey(j);
                            score.setScorecard(scorecardSet.get(mode));
                            scorecardSet.get(mode).addScore(score);
                            offset = end;
                        }
                        break scoreTypes;
                    }
                }
            }
        }
        
        // Only groups that received at least one scorecard are attached. The map holds one group
        // per mode, so a mode repeated within the block adds to the same group.
        for (Map.Entry<String, Scorecard> entry : scorecardSet.entrySet()) {
            Scorecard scorecardGroup = entry.getValue();
            
            ArrayList<Score> scoreList = scorecardGroup.getScores();
            if (scoreList != null) {
                if (scoreList.size() > 0) {
                    scorecardGroup.setProject(record);
                    record.addPersona(scorecardGroup);
                }
            }
        }
    }
    
    /**
     * All records go to the provider in one applyBatch call. Any exception, including one raised
     * while building the operations, returns false.
     */
    public static boolean saveRecords(Context context, ArrayList<Splash> records) {
        try {
            ArrayList<ContentProviderOperation> operations = Splash.buildOperations(records);
            context.getContentResolver().applyBatch("com.melvelia.splash.model.SplashDataProvider", operations);
            operations.clear();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    //</editor-fold>
}
