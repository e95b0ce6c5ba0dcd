import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Build step: writes the binary text and question files the MIDlet reads from the reviewable
 * text sources. Run as: java src/build/Texts.java <projectBaseDir> <outputDir>
 *
 * src/main/data/lang.txt -> lang.dat (GameCanvas.loadTextResource): int count, then count x
 * writeUTF. Source lines are "<index>=<text>" with indices 0, 1, 2, ... in order; lines starting
 * with # are comments; escapes in the text: \n = line break, \\ = backslash.
 *
 * src/main/data/questions/qL.txt -> qL.bin (L = 0..14) and ff.txt -> ff.bin (GameData.loadLevel):
 * int N, then per question writeUTF question, A, B, C, D; qL.bin adds two bytes markA, markB.
 * Source: a "Q: text" line followed by four "A: text" lines; in qL.txt a * before one answer
 * marks it correct; ff.txt has no marks, its answers are in the correct order.
 * Marks: markA = number of the correct answer, 1-based (1 = A, 2 = B, 3 = C, 4 = D); markB = 0
 * (no mark). So LevelInfo.answerIndex = markA - 1, 0-based; loadLevel's "mark > 4: subtract 32"
 * leaves 1..4 unchanged.
 */
public class Texts {
    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0], "src", "main", "data");
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        List<String> texts = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve("lang.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            texts.add(unescape(line.substring(line.indexOf('=') + 1)));
        }
        try (DataOutputStream o = open(out.resolve("lang.dat"))) {
            o.writeInt(texts.size());
            for (String text : texts) {
                o.writeUTF(text);
            }
        }
        for (int level = 0; level <= 15; level++) {
            String name = level == 15 ? "ff" : "q" + level;
            writeQuestions(data.resolve("questions").resolve(name + ".txt"), out.resolve(name + ".bin"), level != 15);
        }
    }

    private static void writeQuestions(Path source, Path target, boolean marked) throws IOException {
        List<String[]> entries = new ArrayList<>(); // question, A, B, C, D, correct index 0..3
        for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.startsWith("Q:")) {
                entries.add(new String[] {line.substring(2).strip(), null, null, null, null, null});
            } else if (line.startsWith("A:")) {
                String[] e = entries.get(entries.size() - 1);
                int n = 1;
                while (n < 5 && e[n] != null) {
                    n++;
                }
                String answer = line.substring(2).strip();
                if (answer.startsWith("*")) {
                    e[5] = String.valueOf(n - 1);
                    answer = answer.substring(1).strip();
                }
                e[n] = answer;
            }
        }
        try (DataOutputStream o = open(target)) {
            o.writeInt(entries.size());
            for (String[] e : entries) {
                for (int i = 0; i < 5; i++) {
                    o.writeUTF(e[i]);
                }
                if (marked) {
                    o.writeByte(Integer.parseInt(e[5]) + 1); // markA: correct answer, 1 = A .. 4 = D
                    o.writeByte(0);                          // markB: no mark
                }
            }
        }
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && ++i < s.length()) {
                c = s.charAt(i) == 'n' ? '\n' : s.charAt(i);
            }
            b.append(c);
        }
        return b.toString();
    }

    private static DataOutputStream open(Path file) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file.toFile())));
    }
}
