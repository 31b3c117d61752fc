package one.phobos.omnichan.models;

/**
 * One cell of the download grid: the thumbnail shown, the photo URL downloaded, and whether the
 * user has it selected.
 */
public class DownloadImage {
    private final String thumbnail;
    private final String photo;
    private boolean selected;

    public DownloadImage(String thumbnail, String photo, boolean selected) {
        this.thumbnail = thumbnail;
        this.photo = photo;
        this.selected = selected;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void toggle() {
        selected = !selected;
    }
}
