// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.open.pilot.base.ui;

import dji.open.pilot.base.ui.model.ViewType;
import java.util.UUID;

/** One widget that the plug-in shows inside a DJI Pilot page; each has its own id. */
public class RemoteView {
    private final String id = UUID.randomUUID().toString();
    private final ViewType type;
    private String text;
    private int width;
    private int height;
    private int background;
    private String image;
    private IRemoteViewOnClickListener onClickListener;
    private IRemoteViewOnItemSelectedListener onItemSelectedListener;
    private IRemoteViewOnCheckedChangeListener onCheckChangeListener;
    private IRemoteViewTextWatcher onTextChangeListener;

    public RemoteView(ViewType type, String text, int width, int height, int background, String image) {
        this.type = type;
        this.text = text;
        this.width = width;
        this.height = height;
        this.background = background;
        this.image = image;
    }

    public String getId() { return id; }
    public ViewType getType() { return type; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getBackground() { return background; }
    public void setBackground(int background) { this.background = background; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }

    public IRemoteViewOnClickListener getOnClickListener() { return onClickListener; }
    public void setOnClickListener(IRemoteViewOnClickListener l) { onClickListener = l; }
    public void setOnItemSelectedListener(IRemoteViewOnItemSelectedListener l) { onItemSelectedListener = l; }
    public void setOnCheckChangeListener(IRemoteViewOnCheckedChangeListener l) { onCheckChangeListener = l; }
    public void setOnTextChangeListener(IRemoteViewTextWatcher l) { onTextChangeListener = l; }
}
