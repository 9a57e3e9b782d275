package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.Location;

public class FeatureDefinitionFinder extends ASTVisitor
{
    private ASTBase ast;
    private final String featureName;

    private Location featureLocation = null;

    public FeatureDefinitionFinder(ASTBase ast, String sFeature)
    {
        this.ast = ast;
        this.featureName = sFeature;
    }

    /**
     * Walks the whole tree on every call. It returns null when nothing matches, and the last match
     * visited when several do.
     */
    public Location getFeatureLocation()
    {
        ast.accept(this);
        return featureLocation;
    }

    private void visitFeature(Feature node)
    {
        // Names are compared exactly, so case matters.
        if (featureName.equals(node.getName().getName()))
            featureLocation = node.getLocation();
    }

    @Override
    public void visit(FeatureDefinition node)
    {
        visitFeature(node);
    }

    @Override
    public void visit(Script node)
    {
        visitFeature(node);
    }

    @Override
    public void visit(Function node)
    {
        visitFeature(node);
    }
}
