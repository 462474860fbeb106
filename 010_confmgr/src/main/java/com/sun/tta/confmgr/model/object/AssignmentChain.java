package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;

import java.util.ArrayList;

/**
 * Holds one or more chains leading from a source entity to an end entity. Each chain is a flat
 * list that starts with the source InterId and then alternates Relationship and InterId, so a
 * direct assignment has size 3 and every further hop adds 2.
 */
public class AssignmentChain implements Cloneable {

    private InterId sourceId;
    private InterId endId;
    private ArrayList<ArrayList> chains;

    // change all the allowed Relationship values here
    public static enum Relationship {

        DIRECT_ASSIGNMENT_RELATION("1"),
        INHERIT_RELATION("2"),
        PROPAGATE_DOWN_RELATION("3"),
        GROUP_RELATION("4"),
        MEMBER_RELATION("5"),
        PROPAGATE_UP_RELATION("6"),
        PROPAGATE_INHERITANCE_RELATION("7"),
        LDAP_GROUP_RELATION("8"),
        LDAP_MEMBER_RELATION("9"),
        LDAP_SEARCH_RELATION("10"),
        PROFILE_RELATION("11"),
        PROFILE_MEMBER_RELATION("12");
        private final String l10nKey;

        /**
         * Creates a new instance with the relationship's string identifier
         * @param l10nKey Relationship's string identifier
         */
        private Relationship(String l10nKey) {
            this.l10nKey = l10nKey;
        }

        /**
         * Retrieves the relationship's localized text description
         * @return String Relationship's text description
         */
        public String getL10nRelationship() {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "assignment_relationship_" + l10nKey + "_value");
        }
    }

    /**
     * AssignmentChain constructor.
     */
    public AssignmentChain() {
        //over write by setsourceEntity()/setEndEntity();
        this.chains = new ArrayList<ArrayList>();
        // The default constructor still creates an empty first chain, so addRelationship() never
        // fails on chains.get(0), but the chain will not start with a source id unless the caller
        // adds one.
        ArrayList<Object> currChain = new ArrayList<Object>();
        chains.add(currChain);

    }

    /**
     * AssignmentChain constructor.
     *
     * @param sourceId InterId of the source entity
     */
    public AssignmentChain(InterId sourceId) {

        this.sourceId = sourceId;
        this.chains = new ArrayList<ArrayList>();
        ArrayList<Object> currChain = new ArrayList<Object>();
        chains.add(currChain);
        // add sourceId to the chain
        currChain.add(this.sourceId);
    }

    /**
     * Add or append a relationship entry to the first relationship chain.
     *
     * @param relationship Relationship type
     * @param id InterId that matches the relationship type
     * @return void
     */
    public void addRelationship(Relationship relationship, InterId id) {

        // The relationship must be added before its id so the alternating order survives; the type
        // checks rely on index 1 being a Relationship.
        chains.get(0).add(relationship);
        chains.get(0).add(id);
    }

    /**
     * Add a new chain.
     *
     * @param newChain Relationship arraylist
     * @return void
     */
    public void addChain(ArrayList newChain) {
        chains.add(newChain);
    }

    /**
     * Create a deep copy clone of this instance.
     *
     * @return AssignmentChain returns clone of this instance
     */
    public AssignmentChain clone() {

        try {
            // super.clone() copies sourceId and endId as shared references; only the chain lists
            // are copied below.
            AssignmentChain copy = (AssignmentChain) super.clone();

            ArrayList<ArrayList> copyChains = new ArrayList<ArrayList>();

            // 'this.chains' is an arraylist of arraylists so we'll need to 
            // copy the infrastructure first, and then the individual
            // sub arraylists.  If we copied via the normal means, it would 
            // be a shallow copy cloning only a pointer to the original.
            for (ArrayList tramp : this.chains) {

                // clone handles array data
                copyChains.add((ArrayList) tramp.clone());
            }
            copy.setChains(copyChains);

            return copy;

        } catch (CloneNotSupportedException cnse) {
            // This cannot happen because the class implements Cloneable, but callers still get
            // null if it ever does.
            return null;
        }

    }

    /**
     * Determines if the assignment is deeply indirect.
     * This differ from isAssignmentTypeMultiple() because the deep
     * indirect case is a single chain with more than one relationship.
     *
     * @return boolean = true if assignment type is deeply indirect
     */
    public boolean isAssignmentTypeIndirect() {
        // A single chain longer than 3 (source, relation, id) has more than one hop, e.g. size 5
        // for two hops. An LDAP search link counts as indirect even with one hop. Index 1 is only
        // compared when present, so an empty or source-only chain is not indirect.
        return ((chains.size() == 1 && chains.get(0).size() > 3)
                || (chains.size() == 1 && chains.get(0).size() > 1
                    && Relationship.LDAP_SEARCH_RELATION.equals(chains.get(0).get(1))));
    }

    /**
     * Determines if deep assignment is multiple.
     * This differs from indirect in that multiple requires more than one chain
     * (ie. arraylist) while indirect requires more than one relationship inside
     * a single chain.
     *
     * @return boolean = true if deep assignment is multiple
     */
    public boolean isAssignmentTypeMultiple() {
        // Grouping appends more chains to one instance, so more than one chain means several paths
        // lead to the same end entity.
        return chains.size() > 1;
    }

    /**
     * Determines the deep assignment type of this instance.
     * The respective multiple, indirect or direct string is
     * returned depending on the current deep
     * assignment configuration state.
     *
     * @return String deep assignment type
     */
    public String getAssignmentType() {
        // Multiple is checked first because isAssignmentTypeIndirect() only holds for a single
        // chain.
        if (isAssignmentTypeMultiple()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "assignment_type_multiple_value");
        } else if (isAssignmentTypeIndirect()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "assignment_type_indirect_value");
        } else {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "assignment_type_direct_value");
        }
    }

    /**
     * Determines if the assignment is similar to another.
     * This will be true if the source entity IDs and the end
     * entity IDs match.
     *
     * @param assignment an existing assignment
     * @return boolean = true if assignment is similar to another
     */
    private boolean isSimilarAssignment(AssignmentChain assignment) {
        // Both ids must be set on both objects; a null sourceId or endId here throws
        // NullPointerException.
        return (sourceId.equals(assignment.sourceId) && endId.equals(assignment.endId));
    }

    /**
     * InterId of the source entity.
     *
     * @return InterId of source entity
     */
    public InterId getSourceEntity() {
        return sourceId;
    }

    /**
     * InterId of the source entity.
     *
     * @param currentid
     */
    public void setSourceEntity(InterId currentid) {
        sourceId = currentid;
    }

    /**
     * InterId of the end entity.
     *
     * @return InterId of end entity
     */
    public InterId getEndEntity() {
        return endId;
    }

    /**
     * InterId of the end entity.
     *
     * @param currentid
     */
    public void setEndEntity(InterId currentid) {
        endId = currentid;
    }

    /**
     * Returns all the chains.
     *
     * @return ArrayList of chains
     */
    public ArrayList<ArrayList> getChains() {
        return chains;
    }

    /**
     * Sets all the chains.
     *
     * @param chain ArrayList of chains
     */
    public void setChains(ArrayList<ArrayList> chain) {
        this.chains = chain;
    }

    /**
     * Collects an arraylist of deep assignments
     * and placed them in a new arraylist based on similarity.
     * The resulting arraylist contains assignments with similar
     * source and end entities.
     *
     * @param assignments Arraylist of deep assignments to group
     * @return ArrayList Multiple group of existing deep assignments
     */
    public static ArrayList<AssignmentChain> groupMultipleAssignments(ArrayList<AssignmentChain> assignments) {
        // Keeps the first assignment seen for each source/end pair and folds later matches into
        // it, so input order decides which instance survives.
        ArrayList<AssignmentChain> groupedAssignments = new ArrayList<AssignmentChain>();

        for (AssignmentChain deepAssign : assignments) {
            boolean similarFound = false;
            for (AssignmentChain groupedAssignment : groupedAssignments) {
                if (deepAssign.isSimilarAssignment(groupedAssignment)) {
                    // this new chain is an arraylist of arraylists so we'll need
                    // to access the first array and add it to the grouped assignments

                    groupedAssignment.addChain(deepAssign.getChains().get(0));
                    similarFound = true;
                    break;
                }
            }
            if (!similarFound) {
                groupedAssignments.add(deepAssign);
            }
        }
        return groupedAssignments;
    }
}
