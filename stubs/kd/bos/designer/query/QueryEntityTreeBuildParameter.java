// Stand-in for the host platform: input of a query entity field tree: the main type and the query entities to show.
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class QueryEntityTreeBuildParameter {
    private final MainEntityType mainType;
    private final List<QueryEntityTreeNode> queryEntityList = new ArrayList<>();
    private final boolean dynamicText;

    public QueryEntityTreeBuildParameter(MainEntityType mainType, boolean dynamicText) {
        this.mainType = mainType;
        this.dynamicText = dynamicText;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public List<QueryEntityTreeNode> getQueryEntityList() {
        return queryEntityList;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }
}
