// The JS bridge that WebViewDelegate injects into the app's WebView: it tells the native side that it loaded,
// receives window.gpxSdkToJS(message) and answers the native side's requests from the page's DOM through gpxjs.postMessage.
// Messages it does not answer itself go on to the page as a 'gpxSdkToJS' event on window, the message as its detail.
(function () {
    var SCRIPT_LOADED = 0, TAP = 5, DOM_STRUCTURE = 6, ELEMENT_POSITION = 8, LAST_FOCUSED_VIEW = 9;
    var frame = {x: 0, y: 0};

    function post(type, params) {
        gpxjs.postMessage(JSON.stringify({type: type, params: params}));
    }

    // On-screen position in CSS pixels: the page's own plus the WebView's frame
    function rectOf(el) {
        var r = el.getBoundingClientRect();
        return {x: r.left + frame.x, y: r.top + frame.y, width: r.width, height: r.height};
    }

    // The path from below <body> down to the element, outermost first
    function pathOf(el) {
        var path = [];
        for (; el && el.parentElement && el !== document.body; el = el.parentElement) {
            var siblings = el.parentElement.children, childN = 1, childClassN = 1;
            for (var i = 0; siblings[i] !== el; i++) {
                childN++;
                if (siblings[i].tagName === el.tagName) childClassN++;
            }
            var node = {className: el.tagName.toLowerCase(), childN: childN, childClassN: childClassN};
            if (el.id) node.attributes = {id: el.id};
            path.unshift(node);
        }
        return path;
    }

    function find(viewElements) {
        var el = document.body;
        for (var i = 0; el && viewElements && i < viewElements.length; i++) {
            el = el.children[viewElements[i].childN - 1];
            if (el && el.tagName.toLowerCase() !== viewElements[i].className) el = null;
        }
        return el;
    }

    function tree(el) {
        var r = rectOf(el);
        var node = {className: el.tagName.toLowerCase(), rect: {x: r.x, y: r.y, w: r.width, h: r.height}, children: []};
        if (el.id) node.id = el.id;
        for (var i = 0; i < el.children.length; i++) node.children.push(tree(el.children[i]));
        return node;
    }

    window.gpxSdkToJS = function (message) {
        var params = message.params || {};
        switch (message.action) {
            case 'update_web_view_frame':
                frame = params.frame || frame;
                break;
            case 'get_element_at_postion':
                var el = document.elementFromPoint(params.x - frame.x, params.y - frame.y);
                post(LAST_FOCUSED_VIEW, el ? {viewElements: pathOf(el), rect: rectOf(el)} : null);
                break;
            case 'get_element_postion':
                var found = find(params.viewElements);
                post(ELEMENT_POSITION, found ? rectOf(found) : null);
                break;
            case 'create_dom_structure':
                post(DOM_STRUCTURE, {componentTree: [tree(document.body)], id: 'body'});
                break;
            case 'update_configurations':
                // Kept on window so that it survives a re-injection; the page hears it too
                window.gpxConfig = params;
                // falls through
            default:
                window.dispatchEvent(new CustomEvent('gpxSdkToJS', {detail: message}));
        }
    };

    // A TAP for each click while the configuration asks for it; each injection replaces the previous one's listener
    document.removeEventListener('click', window.gpxOnClick, true);
    window.gpxOnClick = function (e) {
        if (window.gpxConfig && window.gpxConfig.shouldTrackTapEvents && e.target instanceof Element) {
            post(TAP, {viewElements: pathOf(e.target), rect: rectOf(e.target), points: 1});
        }
    };
    document.addEventListener('click', window.gpxOnClick, true);

    post(SCRIPT_LOADED, {state: true});
})();
