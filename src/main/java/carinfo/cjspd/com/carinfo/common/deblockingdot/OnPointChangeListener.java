package carinfo.cjspd.com.carinfo.common.deblockingdot;

/**
 * Password is null for a one-to-four-dot pattern; otherwise it is the dot orders joined.
 */
public interface OnPointChangeListener {
    /// <summary>
    /// 密码绘制完成事件
    /// </summary>
    /// <param name="password">返回绘制完成的密码</param>
    void onPatternComplete(String password);

    /// <summary>
    /// 触碰状态改变
    /// </summary>
    /// <param name="touch">true开始</param>
    void onTouchStateChanged(boolean touch);
}
