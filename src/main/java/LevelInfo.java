/*
 * One question record: the question, its four answers and the index of the correct one.
 */
public final class LevelInfo {

    public static String[] answers;
    public String question;
    public int answerIndex;

    public LevelInfo(String question, String a, String b, String c, String d, byte markA, byte markB, int level) {
        this.question = question;
        answers = new String[] { a, b, c, d };
        this.answerIndex = markA - 1;
    }
}
