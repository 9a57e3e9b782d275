package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A notional type for use with unimplemented dot-suffixable objects.
 *
 */
public class KOSTypeGenericObject extends KOSType implements Callable,Dottable
{
    /**
     * Keys in both maps are stored upper-cased, so lookups by name ignore case. Attributes and
     * constants share this map.
     */
    protected Map<String,KOSType> features = new HashMap<String,KOSType>();
    protected Map<String,KOSType> methods = new HashMap<String,KOSType>();
    private String name;
    private boolean invokable = false;
    private boolean subscriptable = false;
    /**
     * With NO_DOT the object accepts no features and isObject reports false.
     */
    private DotType dotMode = DotType.NO_DOT;

    public KOSTypeGenericObject(String name) {
        
        this.name = name;
    }
    
    
    @Override
    public String getName()
    {
        return name;
    }


    /** {@inheritDoc} */
    @Override
    public DotType dotType() {
        return dotMode;
    }


    /** {@inheritDoc} */
    @Override
    public KOSType dotReturns()
    {
        return TypeFactory.Dynamic();
    }


    /** {@inheritDoc} */
    @Override
    public boolean hasFeature(String name)
    {
        switch(dotMode)
        {
            case NO_DOT:  return false;
            case DOT_ANY: return true;
            case DOT_STRING: return true;
            // Only DOT_ENUM checks registered names, looking in both maps. DOT_ANY and DOT_STRING
            // accept any name.
            case DOT_ENUM:
                String upperName = name.toUpperCase();
                return features.containsKey(upperName) || methods.containsKey(upperName);
            default:
                return false;
        }
    }


    /** {@inheritDoc} */
    @Override
    public KOSType getFeatureType(String name)
    {
        // Outside DOT_ENUM every feature is Dynamic, even in NO_DOT mode.
        switch(dotMode)
        {
            case DOT_ENUM:
                return getFeatureType(name, false);

            default:
                return TypeFactory.Dynamic();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public KOSType getFeatureType(String name, boolean inCall)
    {
        switch(dotMode)
        {
            case DOT_ENUM:
            // In a call, methods win over features of the same name. Otherwise features win. The
            // result is null when neither map has the name, which lets subclasses fall back to
            // another lookup.
            KOSType result = null;
            if (inCall) {
                result =methods.get(name.toUpperCase());
                if (result == null) {
                    result = features.get(name.toUpperCase());
                }
            }
            else {
                result = features.get(name.toUpperCase());
                if (result == null) {
                    result = methods.get(name.toUpperCase());
                }
            }
            return result;

            default:
                return TypeFactory.Dynamic();
        }
    }


    /**
     * {@inheritDoc}
     * <p/>
     * We default to the almost-useless response that this always return something that could match
     * any type you try to force the notion to match.  It's generic, and actual values depend on
     * what kind of object is being simulated.
     */
    @Override
    public KOSType getReturnType()
    {
        return TypeFactory.Dynamic();
    }


    /**
     * {@inheritDoc}
     * <p/>
     * We default to the answer that allows any number of arguments because it's generic.
     */
    @Override
    public boolean isVariadic()
    {
        return true;
    }


    /**
     * {@inheritDoc}
     * <p/>
     * We default to the answer that allows any number of arguments because it's generic,
     * so this return only an empty list.
     */
    @Override
    public List<Argument> getArguments()
    {
        // A new empty list on each call, since a generic object declares no fixed arguments.
        return new ArrayList<Argument>();
    }
    
    //<THISTYPE>RETURNTYPE(TYPENAME,TYPENAME)
    //RETURNTYPE(TYPENAME,[TYPENAME],TYPENAME)
    //RETURNTYPE(TYPENAME,...)
    //RETURNTYPE()
    private static Pattern sigParser = Pattern.compile("(<\\w+>)?(\\w+)(?:\\((.*)\\))?");

    /**
     * Register a method with this object that will have a particular return type and set of
     * arguments.
     * 
     * @param name method name
     * @param signature a signature like the way the doc files list the signatures.
     */
    public void addMethod(String name, String signature) {

        KOSTypeFunction func = new KOSTypeFunction(name);

        // matches() needs the whole signature to fit. For "Integer(String,[Integer],...)", group 2
        // is "Integer" and group 3 is "String,[Integer],...".
        Matcher match = sigParser.matcher(signature);

        //match.group(2) has the return type.
        //match.group(3) has the stuff inside the parens, with args separated by comma.
        if (match.matches()) {
            func.setReturnType(TypeFactory.getType(match.group(2)));
            if (match.group(3) != null && !match.group(3).isEmpty()) {
                // Argument type names are taken exactly as they stand between commas.
                String[] args = match.group(3).split(",");
                for (String argTypeName : args) {
                    boolean optional = false;
                    if (argTypeName.startsWith("[")) {
                        optional = true;
                        // Drops the surrounding brackets, so "[Integer]" becomes an optional
                        // "Integer".
                        argTypeName = argTypeName.substring(1, argTypeName.length() -1);
                    } else if (argTypeName.equals("...")) {
                        // Any arguments after "..." are ignored.
                        func.setVariadic(true);
                        break;
                    }
                    Argument arg = new Argument(argTypeName,optional);
                    func.addArgument(arg);
                }
            }
            // A signature that does not match is dropped without any message, unlike addAttribute.
            methods.put(name.toUpperCase(), func);
        }

    }

    /**
     * Register a BooleanAttribute, String Attribute, or similar with this object so that code that
     * use it will know what type to expect when requesting this attribute value.  The signature
     * field signature is just a return type listed in the way the doc files list the return type of
     * any possible set function.
     * 
     * @param name attribute name
     * @param signature a signature like the way the doc files list the signatures.
     */
    public void addAttribute(String name, String signature) {

        Matcher match = sigParser.matcher(signature);

        //match.group(2) has the return type
        if (match.matches()) {
            // Only the return type is kept. Any argument list in the signature is ignored.
            features.put(name.toUpperCase(), TypeFactory.getType(match.group(2)));
        } else {
            System.err.println("Didn't recognize signature " + signature);
        }
    }

    /**
     * Register a constant with this object so that code that uses it will know what type
     * to expect when requesting this value.
     * 
     * @param name constant name
     * @param typeName name of the constant's type
     */
    public void addConstant(String name, String typeName) {
        features.put(name.toUpperCase(), TypeFactory.getType(typeName));
    }

    /** {@inheritDoc} */
    @Override
    public boolean isObject() {
        // Any dot mode other than NO_DOT makes this count as an object.
        return dotMode != DotType.NO_DOT;
    }

    /** {@inheritDoc} */
    @Override
    public boolean indexable()
    {
        return subscriptable;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCallable() {
        return invokable;
    }

    public void setInvokable(boolean invokable)
    {
        this.invokable = invokable;
    }


    public void setSubscriptable(boolean subscriptable)
    {
        this.subscriptable = subscriptable;
    }


    public void setDotMode(DotType dotMode)
    {
        this.dotMode = dotMode;
    }
    
    /**
     * Returns the backing map itself, so changes made through it affect later lookups.
     */
    public Map<String,KOSType> getFeatures() {
        return features;
    }
    
    @Override
    public boolean isIterable() {
        // Iteration is allowed exactly when subscripting is.
        return this.subscriptable;
    }
}
