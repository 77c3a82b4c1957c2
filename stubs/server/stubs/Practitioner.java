/*
 * Stand-in data: the practitioner accounts of the practitioner service (read by LoginServer and
 * DetailsServer) from practitioners.txt beside this file, one "number|email|password|name" a line.
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Practitioner {
    public final int number;
    public final String email, password, name;

    Practitioner(String[] f) {
        number = Integer.parseInt(f[0].trim());
        email = f[1].trim();
        password = f[2];
        name = f[3].trim();
    }

    public static List<Practitioner> load() throws IOException {
        List<Practitioner> all = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(StubServers.DIR, "practitioners.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                all.add(new Practitioner(line.split("\\|", 4)));
            }
        }
        return all;
    }

    public static Practitioner byNumber(List<Practitioner> all, int number) {
        for (Practitioner p : all) {
            if (p.number == number) return p;
        }
        return null;
    }
}
