/*
 * Gson type token for reading JSON into an ArrayList of Change.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;
import com.garvanix.cmromdownloader.models.Change;

import java.util.ArrayList;

final class ChangeHistoryTypeToken extends TypeToken<ArrayList<Change>> {}
