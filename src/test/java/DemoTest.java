/*
 * Runs PGPECDH.main with standard output captured, splits each printed line into a label and a
 * value at its first colon, and checks the wrapped key's length and that unwrapping and decryption
 * give back what went in.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DemoTest
{
    @Test
    void demoWrapsAndEncryptsWithTheSharedSecret()
    {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(captured, true));
        try
        {
            PGPECDH.main(new String[0]);
        }
        finally
        {
            // Restored in finally, so a failing main still leaves standard output working for
            // later tests.
            System.setOut(out);
        }

        Map<String, String> lines = new HashMap<>();
        for (String line : captured.toString().split("\n"))
            lines.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 2).trim());

        assertEquals(72 * 2, lines.get("wraped key").length());
        assertEquals(lines.get("key to wrap"), lines.get("Unwrapped key"));
        assertEquals(lines.get("Plain text"), lines.get("Decrypted cipher text"));
    }
}
