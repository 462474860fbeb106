/*
 * Collects prepare parameters from the system console and packs them into the two-level map that
 * MachineManager.prepareMachine expects. The search map and the create map are stored under
 * SEARCH_PARAMS and CREATE_PARAMS. The same image and tag list feed both maps, so search and
 * create target the same image and groups. It needs a console: if System.console() is null, get()
 * throws.
 */
package com.oracle.jamm.jammyd.cli;

import com.oracle.jamm.jammyd.MachineManager;
import com.oracle.jamm.util.JsonUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.json.Json;
import javax.json.stream.JsonParser;

public class PrepareMachineConsole implements Supplier<Map<String, Object>> {

    @Override
    public Map<String, Object> get() {
        String image = System.console().readLine("image: ");
        List<String> imagesList = new ArrayList<>();
        imagesList.add(image);

        boolean doneTags = false;
        List<String> tagsList = new ArrayList<>();
        // Reads tags until an empty line. Entering "a", "b", then an empty line yields [a, b]; an
        // immediate empty line yields no tags.
        while (!doneTags) {
            String tag = System.console().readLine("tag (optional): ");
            if (tag.isEmpty()) {
                doneTags = true;
                continue;
            }
            
            tagsList.add(tag);
        }
        
        String userId = System.console().readLine("user id (optional): ");
        String userKey = System.console().readLine("user key (optional): ");
        
        String customParamsStr = System.console().readLine("custom params (optional): ");

        // Both maps hold the same tagsList instance, not copies.
        Map<String, Object> searchParams = new HashMap<>();
        searchParams.put("jamm.search.groups", tagsList);
        searchParams.put("jamm.search.ostypes", imagesList);

        Map<String, Object> createParams = new HashMap<>();
        createParams.put("jamm.machine.groups", tagsList);
        createParams.put("jamm.machine.image", image);
        
        // Blank credentials are left out rather than stored as empty strings.
        if (!userId.isEmpty()) {
            createParams.put("jamm.machine.userid", userId);
        }
        
        if (!userKey.isEmpty()) {
            createParams.put("jamm.machine.userkey", userKey);
        }
        
        // The custom text must be one JSON object, for example {"k":1}, which is converted to a
        // Map under jamm.machine.params. Input that does not start with an object makes getObject
        // throw, and the daemon's catch reports it.
        if (!customParamsStr.isEmpty()) {
            JsonParser parser = Json.createParser(new StringReader(customParamsStr));
            // move to the opening brace before reading the object
            parser.next();
            createParams.put("jamm.machine.params",
                    JsonUtils.toMap(parser.getObject()));
        }

        Map<String, Object> prepareParams = new HashMap<>();
        prepareParams.put(MachineManager.SEARCH_PARAMS, searchParams);
        prepareParams.put(MachineManager.CREATE_PARAMS, createParams);
        
        return prepareParams;
    }
}
