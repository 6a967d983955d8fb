package gr.peldero.tv2.car;

import org.json.JSONArray;
import org.json.JSONObject;

/** A TV2 channel entry from the catalog. */
public final class Channel {
    public final String id;
    public final String name;
    public final String category;
    /** Relative logo filename or absolute URL; may be empty. */
    public final String logo;
    /** True when the channel's kind is HLS. */
    public final boolean playable;

    private Channel(String id, String name, String category, String logo, boolean playable) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.logo = logo;
        this.playable = playable;
    }

    /**
     * Returns null when the id is missing or empty, so callers must skip null results. The name
     * falls back to the id.
     */
    static Channel from(JSONObject o) {
        String id = o.optString("id", "");
        if (id.isEmpty()) return null;
        // Without an explicit kind, infer HLS from a non-empty urls array.
        String kind = o.optString("kind", "");
        if (kind.isEmpty()) {
            JSONArray urls = o.optJSONArray("urls");
            kind = urls != null && urls.length() > 0 ? "hls" : "none";
        }
        // Any explicit kind other than "hls" makes the channel unplayable, even when it has urls.
        boolean playable = "hls".equals(kind);
        return new Channel(
                id,
                o.optString("name", "").isEmpty() ? id : o.optString("name"),
                o.optString("category", ""),
                o.optString("logo", ""),
                playable
        );
    }

    /** Absolute logo URL, or null if the catalog has no logo. */
    public String logoUrl() {
        if (logo.isEmpty()) return null;
        return logo.startsWith("http") ? logo : "https://tv2.example/tv2/" + logo;
    }
}
