/*
 * Reads resources from the jar. Names have no leading '/'. A numeric id stands for the file
 * named "<pack>_<entry>" at the jar root, where pack = id >>> 16 and entry = id & 0xFFFF, so id
 * 65655 is the file "1_119". Every loader gives null when the resource is absent or unreadable.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader {

    public static InputStream openStream(String name) {
        return ResourceLoader.class.getResourceAsStream("/" + name);
    }

    public static byte[] loadFile(String name) {
        InputStream in = openStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] loadResource(int id) {
        return loadFile((id >>> 16) + "_" + (id & 0xFFFF));
    }

    // The callers name the same lookup differently by what they do with the bytes.

    public static byte[] loadImage(int id) {
        return loadResource(id);
    }

    public static byte[] loadPacked(int id) {
        return loadResource(id);
    }
}
