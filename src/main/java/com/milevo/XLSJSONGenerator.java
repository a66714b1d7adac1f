/*
 * Builds one sheet's JSON text from its parsed scheme. generate() walks every content row and, in
 * each row, every scheme node after the root in linear order, creating or reusing nested org.json
 * containers and filling in property and value cells. A stack of ancestor containers, indexed by a
 * node's scheme row, lets each node find its parent. Rows share a container when a map key
 * repeats, while an array parent gets a new element per row. The tree is then pruned of empty
 * members and reprinted through Jackson as indented JSON.
 */
package com.milevo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XLSJSONGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(XLSJSONGenerator.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Entry k-1 holds the parent container of nodes on scheme row k, entry 0 is the root, and the
     * stack carries over from one content row to the next.
     */
    Stack<Object> stack_ = new Stack<>();
    private final XLSJSONScheme scheme_;
    private Sheet sheet_;
    private int currentRowNum_;

    public XLSJSONGenerator(XLSJSONScheme scheme) {
        scheme_ = scheme;
        sheet_ = scheme_.getSheet();
        currentRowNum_ = scheme_.getContentStartRowNum();
    }


    private int getStackSize() {
        return stack_.size();
    }

    private Object pop() {
        return stack_.pop();
    }

    private void push(Object obj) {
        stack_.push(obj);
    }

    public String generate() throws IOException {
        XLSJSONSchemeNode root = scheme_.getRootNode();
        Object object;

        // Only MAP and ARRAY roots are accepted; the map comes from the insertion-ordered factory
        // so its keys print in sheet order.
        if (root.getType() == XLSJSONSchemeNode.Type.MAP) {
            object = OrderedJSONObjectFactory.newJSONObject();
        } else if (root.getType() == XLSJSONSchemeNode.Type.ARRAY) {
            object = new JSONArray();
        } else {
            throw new RuntimeException("Illegal root json node type. must be unnamed map or array");
        }

        push(object);
        // The end row is inclusive, and rows the sheet never created come back null and are
        // skipped.
        for (int idx = currentRowNum_; idx <= scheme_.getContentEndRowNum(); idx++) {
            Row row = sheet_.getRow(idx);
            if (row == null) {
                continue;
            }
            Iterator<XLSJSONSchemeNode> iter = scheme_.iterator();
            iter.next(); // root
            Object innerObject = object;
            while (iter.hasNext()) {
                XLSJSONSchemeNode node = iter.next();

                int stackSize = getStackSize();
                // Moving back up to scheme row k cuts the stack to k-1 entries and keeps the last
                // popped entry, which is the parent. For example, with stack [root, A, B] and a
                // node on row 2, delta is 1, there are two pops, innerObject becomes A and the
                // stack is [root].
                if (node.getSchemeRowNum() - 1 < stackSize) {
                    int delta = stackSize - node.getSchemeRowNum();
                    for (int i = 0; i <= delta; i++) {
                        innerObject = pop();
                    }
                }
                if (node.isContainer()) {
                    if (innerObject instanceof JSONObject) {
                        JSONObject innerJsonObject = (JSONObject) innerObject;
                        String key = node.getKey(row);
                        // An empty key ends the row: the remaining nodes of this row are skipped.
                        if (key == null || key.isEmpty()) { // no contents. break.
                            break;
                        }

                        // A key already present, for instance from an earlier row, is descended
                        // into rather than replaced, so rows with the same key merge into one
                        // container.
                        if (innerJsonObject.has(key)) {
                            if (node.getSchemeRowNum() > getStackSize()) {
                                push(innerObject);
                            }
                            innerObject = innerJsonObject.get(key);
                            continue;
                        } else {
                            Object newContainer;
                            if (node.getType() == XLSJSONSchemeNode.Type.MAP) {
                                newContainer = OrderedJSONObjectFactory.newJSONObject();

                                innerJsonObject.put(node.getKey(row), newContainer);
                                // Pushing only when the stack is shorter than the node's row keeps
                                // the parent at index row-1 without storing it twice.
                                if (node.getSchemeRowNum() > getStackSize()) {
                                    push(innerObject);
                                }
                            } else { // array
                                newContainer = new JSONArray();
                                innerJsonObject.put(node.getKey(row), newContainer);
                                if (node.getSchemeRowNum() > getStackSize()) {
                                    push(innerObject);
                                }
                            }
                            innerObject = newContainer;
                        }
                    } else { // JSONArray
                        Object newContainer;
                        if (node.getType() == XLSJSONSchemeNode.Type.MAP) {
                            JSONArray innerJSONArray = (JSONArray) innerObject;
                            newContainer = OrderedJSONObjectFactory.newJSONObject();
                            innerJSONArray.put(newContainer);
                            if (node.getSchemeRowNum() > getStackSize()) {
                                push(innerObject);
                            }

                        } else { // JSONArray
                            JSONArray innerJSONArray = (JSONArray) innerObject;
                            newContainer = new JSONArray();
                            innerJSONArray.put(newContainer);
                            if (node.getSchemeRowNum() > getStackSize()) {
                                push(innerObject);
                            }
                        }
                        innerObject = newContainer;
                    }
                } else { // is not container
                    // Only PROPERTY nodes write here; other key-providing nodes are skipped, and a
                    // null key ends the row.
                    if (node.isKeyProvidable()) { // 해당 노드로 key를 제공할 수 있으면
                        if (node.getType() != XLSJSONSchemeNode.Type.PROPERTY) {
                            continue;
                        }

                        if (node.getKey(row) == null) {
                            break;
                        } else {
                            if (innerObject instanceof JSONObject) {
                                JSONObject innerJsonObject = (JSONObject) innerObject;
                                innerJsonObject.put(node.getKey(row), node.getValue(row));
                            }
                        }
                    } else { // 해당 노드로 key를 제공할 수 없으면
                        // VALUE nodes write only non-empty values: under a map with the node's
                        // key, and under an array as an appended element.
                        if (node.getType() == XLSJSONSchemeNode.Type.VALUE
                                && node.getValue(row) != null && !node.getValue(row).toString().isEmpty()) {
                            if (innerObject instanceof JSONObject) {
                                JSONObject innerJsonObject = (JSONObject) innerObject;
                                innerJsonObject.put(node.getKey(row), node.getValue(row));
                            } else { // 부모노드가 Array
                                JSONArray innerJsonArray = (JSONArray) innerObject;
                                innerJsonArray.put(node.getValue(row));
                            }
                        }
                    }
                }
            }
        }

        // Pruning changes the org.json tree in place, and the root itself stays even when it is
        // empty.
        removeEmptyAttribute(object);

        // Reparsing with Jackson gives maps and lists that it can pretty-print, and its untyped
        // maps keep the parsed key order.
        Object result = MAPPER.readValue(object.toString(), Object.class);

        // writing as pretty print
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(result);
    }

    /**
     * Returns whether the value holds content and removes members that hold none, working
     * bottom-up. Non-empty strings, numbers and booleans count as content, containers count when
     * any child does, and anything else counts as empty. For example, {"a":"","b":{"c":[]},"d":0}
     * loses a, then c, then the now-empty b, leaving {"d":0}.
     */
    public boolean removeEmptyAttribute(Object object) throws JSONException {
        boolean hasContent = false;

        if (object instanceof String) {
            hasContent = !((String) object).equals("");
        } else if (object instanceof Number) {
            hasContent = true;
        } else if (object instanceof Boolean) {
            hasContent = true;
        } else if (object instanceof JSONObject) {
            JSONObject json = (JSONObject) object;

            Iterator<?> nodeKeys = json.keys();
            // The keys are copied first, because removing from the object while iterating its keys
            // would break the iteration.
            List<String> keys = new ArrayList<String>();

            while (nodeKeys.hasNext()) {
                keys.add((String) nodeKeys.next());
            }

            for (String key : keys) {
                Object value = json.get(key);
                if (removeEmptyAttribute(value)) {
                    hasContent = true;
                } else {
                    json.remove(key);
                }
            }
        } else if (object instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) object;

            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.get(i);

                if (removeEmptyAttribute(value)) {
                    hasContent = true;
                } else {
                    jsonArray.remove(i);
                    // Steps back so that the element shifted into slot i is checked too.
                    i--;
                }
            }
        }
        return hasContent;
    }
}
