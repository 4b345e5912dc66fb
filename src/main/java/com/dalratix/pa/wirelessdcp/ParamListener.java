package com.dalratix.pa.wirelessdcp;

/**
 * Callbacks through which a parameter view receives values, names, units and visibility or
 * selection state; implementers must provide every method.
 */
public interface ParamListener {
    void setValueAt(int index, String value);
    void setParamAt(MtxCmdResponse mtxCmdResponse, String value);
    void setTitle(String text);
    void setEnabled(boolean value);
    void setStates(boolean b1, boolean b2);
    void reset();
    void setNameAt(int x, String labelA);
    void setUnit(String unitA);
    void setVisible(boolean value);
    void clear();
    void setLabel(String labelA);
    void setSelected(boolean value);
    void hide();
    void setChecked(boolean value);
    void show2();
    void next();
    void previous();
    void refresh();
    void select();
    void confirm();
    void cancel();
    void lock();
    void unlock();
    void pause();
    void quit();
    void toggle();
    void update();
    void validate();
    void wake();
    void finish();
    void onSocketError();
}
