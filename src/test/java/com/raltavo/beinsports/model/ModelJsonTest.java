package com.raltavo.beinsports.model;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltavo.beinsports.response.VersionResponse;

import org.junit.Test;

public class ModelJsonTest {

    @Test
    public void versionReplyWithUnknownKeysParses() throws Exception {
        String json = "{\"message\":{\"success\":{\"appVersion\":1.5,\"player\":\"cytavex\",\"extra\":1},\"more\":2}}";
        VersionResponse r = new ObjectMapper().readValue(json, VersionResponse.class);
        assertEquals("cytavex", r.getVersionDataResponse().getVersion().getPlayer());
        assertEquals(1.5f, r.getVersionDataResponse().getVersion().getAppVersion(), 0f);
    }
}
