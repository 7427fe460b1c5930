package com.elrador.local.server.http;

import com.elrador.remote.APIClient;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class BackwardsCompatibilityHacks {
    private static final String API_KEY_KEY = "api_key";
    private static final String API_VERSION_KEY = "api_version";
    
    APIClient client;
    double apiVersion;
    
    public BackwardsCompatibilityHacks(HttpServletRequest request) {
        this(request.getParameter(API_KEY_KEY), request.getParameter(API_VERSION_KEY));
    }
    
    public BackwardsCompatibilityHacks(String apiKey, String apiVersion) {
        this(APIClient.getClientForKey(apiKey), apiVersion);
    }
    
    public BackwardsCompatibilityHacks(APIClient client, String apiVersion) {
        this.client = client;
        if (StringUtils.isEmpty(apiVersion)) {
            if (APIClient.ZumoCastIPhone == client || APIClient.Browser == client) {
                // use 0.99 when unknown so that these clients compare below 1.0.
                this.apiVersion = 0.99;
            } else {
                // use 1.0 when it's unknown and it's not a client that knows
                // about api_version as a concept. 
                this.apiVersion = 1.0;
            }
        } else {
            try {
                this.apiVersion = Double.parseDouble(apiVersion);
            } catch (NumberFormatException e) {
                this.apiVersion = 1.0;
            }
        }
    }
    
    /**
     * For old clients that ask for song info, set a flag so that we know to return playlists too
     */
    public boolean includePlaylistsInChangedSongs() {
        if (apiVersion < 1.0) {
            return true;
        }
        
        return false;
    }
}
