/*
 * Converts the consent policy between PopUpWindowDto and JSON with one Gson instance, downloads it
 * over HTTP for a given package, and builds a built-in default with a single toggle. The download
 * appends the URL-encoded package name to the policy address and turns an empty answer into an
 * IOException. Callers therefore handle a single failure path.
 */
package com.veldanix.promotion;

import com.google.gson.Gson;
import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Dto.ToggleDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Reads and writes the consent policy JSON, and fetches it from the promotion server.
 */
public class JSONLoader {
    public static final String POLICY_LINK = "https://www.promo-host.example/crosspromo/policies_android.php?app=";
    private final Gson gson = new Gson();

    public PopUpWindowDto getModelFromJson(String json) {
        // Gson returns null for empty input, which the download below treats as having no policy.
        return gson.fromJson(json, PopUpWindowDto.class);
    }

    public String getJsonFromModel(PopUpWindowDto popUpWindowDto) {
        return gson.toJson(popUpWindowDto);
    }

    /**
     * Throws when the server cannot be reached or answers with no policy, so nothing is cached.
     */
    public PopUpWindowDto loadFromVeldanixServer(String packageName) throws IOException {
        // The package name is URL-encoded as UTF-8, so any character in it is safe in the query
        // value.
        HttpURLConnection connection = (HttpURLConnection) new URL(POLICY_LINK + URLEncoder.encode(packageName, "UTF-8")).openConnection();
        // Ten seconds each for connecting and for reading; a stalled server ends in a
        // SocketTimeoutException, which is an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For an error status getInputStream throws instead of returning, so an error body is
        // never parsed as a policy.
        try (InputStream in = connection.getInputStream()) {
            Utils.copyStream(in, out);
        }
        PopUpWindowDto popUpWindowDto = getModelFromJson(out.toString("UTF-8"));
        if (popUpWindowDto == null) {
            throw new IOException("No policy for " + packageName);
        }
        return popUpWindowDto;
    }

    /**
     * The built-in policy, used when nothing was loaded or cached.
     */
    public PopUpWindowDto getDefaultPopUpWindowDto() {
        PopUpWindowDto popUpWindowDto = new PopUpWindowDto();
        popUpWindowDto.Header = "Your privacy";
        popUpWindowDto.Description = "We use your data to show you ads and offers for our other games, and to improve our games.";
        popUpWindowDto.ActionText = "I ACCEPT";
        popUpWindowDto.IsFirstPopUpAvailable = true;
        popUpWindowDto.ClickableLinks = new ArrayList<>();
        ToggleDto toggle = new ToggleDto();
        toggle.Description = "Personalised ads and offers";
        toggle.DefaultValue = true;
        toggle.ToggleIdentifier = "PersonalisedAds";
        popUpWindowDto.ToggleDto = new ArrayList<>();
        popUpWindowDto.ToggleDto.add(toggle);
        return popUpWindowDto;
    }
}
