/*
 * Represents a union of two types, named "A or B", which casts wherever either of its members
 * casts.
 */
package com.weldero.oscript.tools.types;

public class SumType extends KOSType {

    private KOSType left;
    private KOSType right;

    public SumType(KOSType left, KOSType right) {
        this.left = left;
        this.right = right;
    }

    /** {@inheritDoc} */
    @Override
    public boolean castsTo(KOSType other) {
        // Succeeds if either member can cast. For example, "Integer or String" casts to Real
        // through its Integer side.
        return left.castsTo(other) || right.castsTo(other);
    }
    
    @Override
    public boolean castsTo(KOSType other, boolean strict) {
        return left.castsTo(other,strict) || right.castsTo(other,strict);
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return left.getName() + " or " + right.getName();
    }

    @Override
    public KOSType meet(KOSType other) {
        // Meets each side with the other type separately. If the two results are equal they
        // collapse to one type; otherwise a new two-sided SumType is built.
        KOSType metLeft = left.meet(other);
        KOSType metRight = right.meet(other);

        if (metLeft.equals(metRight))
        {
            return metLeft;
        }

        return new SumType(metLeft, metRight);
    }

    @Override
    public KOSType join(KOSType other) {
        // Join follows the same per-side split and collapse as meet.
        KOSType joinedLeft = left.join(other);
        KOSType joinedRight = right.join(other);

        if (joinedLeft.equals(joinedRight))
        {
            return joinedLeft;
        }

        return new SumType(joinedLeft, joinedRight);
    }

}
