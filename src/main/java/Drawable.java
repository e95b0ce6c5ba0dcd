/*
 * Constants shared by the canvas: the cells of the board screen as {x, y} offsets from its top
 * left corner, visited in order (16 cells on a 4 by 4 grid, 40 pixels apart).
 */
public interface Drawable {
    int[][] positions = {
        { 0, 0 }, { 40, 0 }, { 80, 0 }, { 120, 0 },
        { 120, 40 }, { 80, 40 }, { 40, 40 }, { 0, 40 },
        { 0, 80 }, { 40, 80 }, { 80, 80 }, { 120, 80 },
        { 120, 120 }, { 80, 120 }, { 40, 120 }, { 0, 120 } };
}
