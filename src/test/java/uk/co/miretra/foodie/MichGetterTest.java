/*
 * Serves a PNG from a local HttpServer that counts its requests, and renders the same HTML twice
 * through Michelin.tospan, stopping the server between the two calls. The second render can only
 * get its image from the images table. One request and one stored row together show that the image
 * was fetched once and then reused.
 */
package uk.co.miretra.foodie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.DatabaseUtils;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.miretra.foodie.ui.Michelin;

/** HTML fields show their images, fetched once and then read from the images table. */
public class MichGetterTest extends AppTest {
    @Test
    public void imageIsFetchedOnceAndKept() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_cheap.png"));
        AtomicInteger fetched = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the image URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetched.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String html = "Cards <img src=\"http://127.0.0.1:" + server.getAddress().getPort() + "/rg/063.gif\">";
        Spanned first = Michelin.tospan(html);
        server.stop(0);
        Spanned second = Michelin.tospan(html);
        for (Spanned s : new Spanned[]{first, second}) {
            ImageSpan[] images = s.getSpans(0, s.length(), ImageSpan.class);
            assertEquals(1, images.length);
            assertNotNull(images[0].getDrawable());
            // The same bounds width after both renders shows that the stored bytes decode to the
            // same image as the fetched ones.
            assertEquals(48, images[0].getDrawable().getBounds().width());
        }
        assertEquals(1, fetched.get());
        assertEquals(1, DatabaseUtils.queryNumEntries(RestDatabase.get().getRodb(), "images"));
    }
}
