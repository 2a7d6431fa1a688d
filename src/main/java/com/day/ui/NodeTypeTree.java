package com.day.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;
import javax.servlet.jsp.PageContext;

/**
 * <code>NodeTypeTree</code> is a utility class for providing filtered NodeTypes
 * in a nested view.
 */
public class NodeTypeTree {

    /** Map of created nodetype item. */
    private HashMap items = new HashMap();

    /** Filter to show all node type. */
    public static final int FILTER_ALL           = 3;
    /** Filter to show mixin node types only. */
    public static final int FILTER_MIXIN         = 1;
    /** Filter to show primary node types only. */
    public static final int FILTER_PRIMARY       = 2;
    /** Allowed nodetypes to show */
    private int filter = FILTER_ALL;
    /** Absolute path to the documents root. */
    private String docroot;

    /** Session to access the repository. */
    private Session session;
    /** Flat rendering of the node tree. */
    private boolean flat;

    /** List of arrays of nodetypes, that need to be included. */
    private ArrayList required = new ArrayList();
    /** List of fake type names. */
    private ArrayList fakeTypes = new ArrayList();

    /**
     * Gets the path to the document root.
     * @return docroot
     */
    public String getDocroot() {
        return this.docroot;
    }

    /**
     * Adds required nodetypes to the current view.
     * @param types required nodetypes
     */
    public void addRequiredTypes(NodeType[] types) {
        required.add(types);
    }

    /**
     * Sets the filter to render the nodetype tree.
     * @param filter draw filter
     */
    public void setFilter(int filter) {
        this.filter = filter;
    }

    /**
     * Sets the path to the document root.
     * @param docroot docroot
     */
    public void setDocroot(String docroot) {
        this.docroot = docroot;
    }

    /**
     * Creates a new nodetype tree.
     * @param session session to access the repository
     */
    public NodeTypeTree(Session session) {
        this.session = session;
    }

    /**
     * Returns the flat state of the current tree.
     * @return true if the flat property is set
     */
    public boolean isFlat() {
        return flat;
    }

    /**
     * Sets the flat property of the current tree.
     * @param flat set to true if tree is flat
     */
    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    /**
     * Draws the nodetype tree.
     * @param context page context
     * @param provider html provider
     * @throws IOException if an I/O error occurs
     * @throws RepositoryException if an repository access error occurs
     */
    public void draw(PageContext context, NodeTypeTreeHTMLProvider provider)
    throws IOException, RepositoryException {
        provider.drawLevel(context, compile(), 0);
    }

    /**
     * Adds an item with the given name, that is not backed by a nodetype.
     * @param name node type name
     */
    public void addFakeType(String name) {
        fakeTypes.add(name);
    }

    // [ internal ] --------------------------------------------------------

    /**
     * Returns true if the given nodetype is allowed by the filter.
     * @param nt nodetype, to validate
     * @return true, if the nodetype is allowed
     */
    private boolean isAllowed(NodeType nt) {
        int type = nt.isMixin() ? FILTER_MIXIN : FILTER_PRIMARY;
        return ((type & filter) != 0);
    }

    /**
     * Compiles the item tree from all nodetypes of the repository.
     * @return the root item of the tree
     */
    private Item compile() throws RepositoryException {
        items.clear();
        Item root = new Item();
        NodeTypeIterator iter = session.getWorkspace().getNodeTypeManager().getAllNodeTypes();
        while (iter.hasNext()) {
            update(root, iter.nextNodeType());
        }
        // remove node types from parent levels that are unused
        if (!flat && required.size() > 0) {
            root = new Item();
            for (int i = 0; i < required.size(); i++) {
                NodeType[] req = (NodeType[]) required.get(i);
                if (req.length == 0) {
                    continue;
                }
                // collect all items that descend from every required nodetype
                Item base = new Item();
                Iterator all = items.values().iterator();
                while (all.hasNext()) {
                    Item next = (Item) all.next();
                    for (int j = 0; j < req.length; j++) {
                        Item reqi = (Item) items.get(req[j].getName());
                        if (!next.isDescendant(reqi)) {
                            next = null;
                            break;
                        }
                    }
                    if (next != null) {
                        base.merge(next);
                    }
                }
                if (!base.getChildren().hasNext()) {
                    throw new RepositoryException("Incompatible required types. No common Node Types found.");
                }
                // now merge the new set of nodetype into the current root
                all = base.getChildren();
                while (all.hasNext()) {
                    root.merge((Item) all.next());
                }
            }
        }
        // finally apply the allowed nodetype (filter)
        if (filter != FILTER_ALL) {
            root.removeFiltered();
        }
        Iterator it = fakeTypes.iterator();
        while (it.hasNext()) {
            root.add(new Item((String) it.next()));
        }
        return root;
    }

    /**
     * Updates the item tree with a nodetype.
     * @param root root item node type
     * @param nt new nodetype
     * @return the Item instance for the given nodetype
     */
    private Item update(Item root, NodeType nt) {
        if (required.size() == 0 && !isAllowed(nt)) {
            return null;
        }
        Item item = (Item) items.get(nt.getName());
        if (item == null) {
            item = new Item(nt);
            items.put(nt.getName(), item);
            NodeType[] superTypes = nt.getDeclaredSupertypes();
            if (superTypes.length > 0 && !flat) {
                for (int i = 0; i < superTypes.length; i++) {
                    Item superItem = update(root, superTypes[i]);
                    if (superItem != null) {
                        superItem.add(item);
                    }
                }
            } else {
                root.add(item);
            }
        }
        return item;
    }

    /**
     * <code>Item</code> is an item of the tree.
     */
    public class Item {

        /** The associated node type. */
        private final NodeType nodeType;
        /** The nodetype name. */
        private final String ntName;
        /** Map of children. */
        private TreeMap children = new TreeMap();

        /**
         * Creates a new item instance.
         */
        public Item() {
            this.nodeType = null;
            this.ntName = null;
        }

        /**
         * Creates a new node for the given nodetype.
         * @param nt associated nodetype
         */
        public Item(NodeType nt) {
            this.nodeType = nt;
            this.ntName = nt == null ? "" : nt.getName();
        }

        /**
         * Creates a new node for a fake object.
         * @param ntName unique name of the fake object. this has nothing to do
         *               with a repository type name!
         */
        public Item(String ntName) {
            this.nodeType = null;
            this.ntName = ntName;
        }

        /**
         * Gets the tree instance.
         * @return the tree this item belongs to
         */
        public NodeTypeTree getTree() {
            return NodeTypeTree.this;
        }

        /**
         * Gets the iterator of map child item.
         * @return child iterator
         */
        public Iterator getChildren() {
            return children.values().iterator();
        }

        /**
         * Gets the name of the current nodetype.
         * @return nodetype name
         */
        public String getName() {
            return ntName;
        }

        /**
         * Returns true if this item is a mixin node type.
         * @return true for mixin node types
         */
        public boolean isMixin() {
            return nodeType == null ? false : nodeType.isMixin();
        }

        /**
         * Adds a node type as child of the current node.
         * @param item child
         */
        protected void add(Item item) {
            children.put(item.getName(), item);
        }

        /**
         * Removes all unused nodes. This flattens the node tree.
         */
        protected void removeFiltered() {
            TreeMap newChildren = new TreeMap();
            Iterator iter = children.values().iterator();
            while (iter.hasNext()) {
                Item child = (Item) iter.next();
                child.removeFiltered();
                if (isAllowed(child.nodeType)) {
                    newChildren.put(child.getName(), child);
                } else {
                    newChildren.putAll(child.children);
                }
            }
            this.children = newChildren;
        }

        /**
         * Merges the given item into the children of the current item. Nothing
         * is done if the item descends from one of the children, otherwise
         * children that descend from the item are replaced by it.
         * @param item the item to merge
         */
        protected void merge(Item item) {
            Iterator iter = children.values().iterator();
            while (iter.hasNext()) {
                Item child = (Item) iter.next();
                if (item.isDescendant(child)) {
                    return;
                }
            }
            // add new
            TreeMap newChildren = new TreeMap();
            iter = children.values().iterator();
            while (iter.hasNext()) {
                Item child = (Item) iter.next();
                if (!child.isDescendant(item)) {
                    newChildren.put(child.getName(), child);
                }
            }
            newChildren.put(item.getName(), item);
            children = newChildren;
        }

        /**
         * Returns true if this item is a descendant of the given item.
         * @param other the possible ancestor
         * @return true if this item is a descendant of other (or the name equals)
         */
        protected boolean isDescendant(Item other) {
            if (other.getName().equals(getName()) || other.children.containsKey(getName())) {
                return true;
            }
            Iterator iter = other.getChildren();
            while (iter.hasNext()) {
                Item child = (Item) iter.next();
                if (isDescendant(child)) {
                    return true;
                }
            }
            return false;
        }

    }

}
