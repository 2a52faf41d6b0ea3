/*
 * Gson adapter that writes a Uri as its string form and reads it back with Uri.parse, so Uri
 * fields round-trip through JSON as plain strings.
 */
package com.sellarel.android.fileupload.utils;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
  @Override
  public Uri deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {
    // A non-string element, such as an object, makes getAsString throw.
    return Uri.parse(element.getAsString());
  }
  @Override
  public JsonElement serialize(Uri uri, Type type, JsonSerializationContext jsonSerializationContext) {
    return new JsonPrimitive(uri.toString());
  }
}
