/*
 * Single-method callback that receives a BaseScreen through screenChanged.
 */
package unnamed;

public interface ScreenListener {
    void screenChanged(BaseScreen baseScreen);
}
