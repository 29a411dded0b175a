package com.veldatix.librarycorrectwork.whiteboard;

import com.veldatix.librarycorrectwork.whiteboard.action.Action;

import java.util.ArrayList;
import java.util.List;

/**
 * One drawer's state: the stroke in progress, the finished strokes, and the pen it draws with.
 */
public class DoodleChannel {

    public Action action;
    public List<Action> actions = new ArrayList<>();
    public int paintColor;
    public float paintSize;
    /**
     * A new channel draws paths until setType or setEraseType changes its type.
     */
    public int type = ActionTypeEnum.Path.getValue();

    public void setColor(int color) {
        paintColor = color;
    }

    public void setSize(float size) {
        paintSize = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setEraseType(int bgColor, float size) {
        // Switches to the eraser type (-1). paintColor is left as it was, so the pen color comes
        // back when a stroke kind is set again.
        type = SupportActionType.getInstance().getEraserType();
        paintSize = size;
    }
}
