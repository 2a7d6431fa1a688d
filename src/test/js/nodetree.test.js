// ui/nodetree.js in a page with a tree as NodeTree.draw and the providers draw it; the next
// tree on the page loads the script again.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const { JSDOM } = require("jsdom");

function row(path, state) {
    return `<div id="nodes:${path}" class="node ${state}" onClick="NodeTree.toggleNode('nodes', this, event)">`
        + `<span class="nodeItem" onClick="NodeTree.selectNode('nodes', this, true, event)">`
        + `<span class="nodeName${path === "/a" ? " nnSelected" : ""}">${path}</span></span></div>`;
}

function page() {
    const script = `<script>${fs.readFileSync("src/main/webapp/ui/nodetree.js", "utf8")}</script>`;
    const dom = new JSDOM(`<body>${script}
<script>var selected = [];
var tree=NodeTree.createTree("nodes", "DefaultNodeTreeHTMLProvider", "/ui/nodetree/level.html");
tree.registerOnSelectNode(function (path) { selected.push(path); });
tree.setSelectedNode("/a");</script>
<div class="nodeTree" id="NodeTree_nodes">${row("/", "nOpen")}<div class="subNodes snOpen">`
        + `${row("/a", "nClosed")}<div class="subNodes snClosed"></div>${row("/p", "nLeaf")}</div></div>${script}</body>`,
        { runScripts: "dangerously" });
    const window = dom.window;
    window.fetched = [];
    window.fetch = (url) => {
        window.fetched.push(url);
        return Promise.resolve({ text: () => Promise.resolve(row("/a/b", "nClosed")) });
    };
    return window;
}

const settled = () => new Promise((resolve) => setTimeout(resolve, 0));

test("a closed node fetches its level and opens, an open one closes, a leaf stays", async () => {
    const window = page();
    const a = window.document.getElementById("nodes:/a");
    a.click();
    await settled();
    assert.deepStrictEqual(window.fetched, ["/ui/nodetree/level.html?Path=%2Fa&TreeName=nodes"
        + "&Provider=DefaultNodeTreeHTMLProvider&OpenNode=%2Fa&SelectedNode=%2Fa"]);
    assert.strictEqual(a.className, "node nOpen");
    assert.strictEqual(a.nextElementSibling.className, "subNodes snOpen");
    assert.ok(a.nextElementSibling.querySelector("[id='nodes:/a/b']"));

    a.click();
    assert.strictEqual(a.className, "node nClosed");
    assert.strictEqual(a.nextElementSibling.className, "subNodes snClosed");

    const leaf = window.document.getElementById("nodes:/p");
    leaf.click();
    await settled();
    assert.strictEqual(leaf.className, "node nLeaf");
    assert.strictEqual(window.fetched.length, 1);
});

test("selecting a name moves the mark, tells the registered function and is sent on", async () => {
    const window = page();
    window.document.getElementById("nodes:/p").querySelector(".nodeItem").click();
    const marked = window.document.querySelectorAll(".nnSelected");
    assert.strictEqual(marked.length, 1);
    assert.strictEqual(marked[0].textContent, "/p");
    assert.deepStrictEqual([...window.selected], ["/p"]);

    window.document.getElementById("nodes:/a").click();
    await settled();
    assert.match(window.fetched[0], /&SelectedNode=%2Fp$/);
});
