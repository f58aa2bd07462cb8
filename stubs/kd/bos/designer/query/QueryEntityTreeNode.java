// Stand-in for the host platform: a node of a query entity tree (an entity joined into a query, with its children).
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.List;

public class QueryEntityTreeNode {
    private final String entityNumber;
    private final String entityAlias;
    private final List<QueryEntityTreeNode> childList = new ArrayList<>();

    public QueryEntityTreeNode(String entityNumber, String entityAlias) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public List<QueryEntityTreeNode> getChildList() {
        return childList;
    }
}
