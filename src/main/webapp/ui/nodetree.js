/*
 * The node trees of a page. NodeTree.draw registers each tree with createTree;
 * the rows that its provider draws call toggleNode and selectNode. The level
 * below a closed node is fetched from the level servlet of the tree. Each tree
 * loads this script again: the trees registered before stay.
 */
var NodeTree = window.NodeTree || {

    trees: {},

    createTree: function (name, provider, levelURI) {
        var tree = {
            name: name,
            provider: provider,
            levelURI: levelURI,
            selectedNode: "",
            onSelectNode: null,
            registerOnSelectNode: function (fn) {
                this.onSelectNode = fn;
            },
            setSelectedNode: function (path) {
                this.selectedNode = path;
            }
        };
        NodeTree.trees[name] = tree;
        return tree;
    },

    /* the path of a node row, from its id treeName:path */
    getPath: function (treeName, div) {
        return div.id.substring(treeName.length + 1);
    },

    toggleNode: function (treeName, div, event) {
        var tree = NodeTree.trees[treeName];
        var subNodes = div.nextElementSibling;
        if (div.classList.contains("nOpen")) {
            NodeTree.switchClass(div, "nOpen", "nClosed");
            NodeTree.switchClass(subNodes, "snOpen", "snClosed");
        } else if (div.classList.contains("nClosed")) {
            var path = NodeTree.getPath(treeName, div);
            var query = "?Path=" + encodeURIComponent(path)
                + "&TreeName=" + encodeURIComponent(treeName)
                + "&Provider=" + encodeURIComponent(tree.provider)
                + "&OpenNode=" + encodeURIComponent(path)
                + "&SelectedNode=" + encodeURIComponent(tree.selectedNode);
            return fetch(tree.levelURI + query).then(function (response) {
                return response.text();
            }).then(function (html) {
                subNodes.innerHTML = html;
                NodeTree.switchClass(div, "nClosed", "nOpen");
                NodeTree.switchClass(subNodes, "snClosed", "snOpen");
            });
        }
    },

    selectNode: function (treeName, span, toggle, event) {
        var tree = NodeTree.trees[treeName];
        var selected = document.getElementById("NodeTree_" + treeName).querySelectorAll(".nnSelected");
        for (var i = 0; i < selected.length; i++) {
            NodeTree.removeClass(selected[i], "nnSelected");
        }
        NodeTree.addClass(span.querySelector(".nodeName"), "nnSelected");
        tree.selectedNode = NodeTree.getPath(treeName, span.parentNode);
        if (tree.onSelectNode) {
            tree.onSelectNode(tree.selectedNode);
        }
        if (!toggle && event) {
            event.stopPropagation();
        }
    },

    switchClass: function (el, from, to) {
        NodeTree.removeClass(el, from);
        NodeTree.addClass(el, to);
    },

    addClass: function (el, cls) {
        el.classList.add(cls);
    },

    removeClass: function (el, cls) {
        el.classList.remove(cls);
    }
};
