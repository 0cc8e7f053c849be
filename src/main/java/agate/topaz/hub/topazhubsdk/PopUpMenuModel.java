/*
 * Holds the fields of one news category, read from its JSONObject, with plain getters and setters.
 * The constructor uses the opt readers, so a missing key gives an empty string for the text fields
 * and 0 for id instead of throwing.
 */
package agate.topaz.hub.topazhubsdk;

import org.json.JSONObject;

/**
 * One news category of the pop up menu, built from a category JSONObject of "newsCategories".
 */
public class PopUpMenuModel {
    private String name;
    private String gameId;
    private int id;
    private String createDate;
    private String updateDate;

    public PopUpMenuModel(JSONObject category) {
        name = category.optString("name");
        // The JSON key is spelled "gameID".
        gameId = category.optString("gameID");
        id = category.optInt("id");
        createDate = category.optString("createDate");
        updateDate = category.optString("updateDate");
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getGameId() { return gameId; }

    public void setGameId(String gameId) { this.gameId = gameId; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getCreateDate() { return createDate; }

    public void setCreateDate(String createDate) { this.createDate = createDate; }

    public String getUpdateDate() { return updateDate; }

    public void setUpdateDate(String updateDate) { this.updateDate = updateDate; }
}
