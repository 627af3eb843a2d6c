/*
 * Helpers injected into the page of a web view step once it has loaded.
 * The app registers the bridge object AxonWebView with:
 *   updateSettings(canGoBackward, canSkip, canGoForward)  which buttons the step shows
 *   getStepResult(result)  the answer (a string), asked for by Next / Save / Cancel
 *   goForward(result)      answer and go to the next step
 *   goBackward(result)     keep the answer and go back
 *   skip()                 no answer, go to the next step
 * Before loading, the app sets window.stepIsOptional. The page gives its answer by defining
 * window.getStepResult(), or by keeping it with setStepResult(value); it may define
 * window.onAxonWebViewReady() to choose its own buttons with updateSettings, otherwise Back and
 * Next are shown, and Skip when the step is optional.
 */
(function (window) {
    var bridge = window.AxonWebView;
    if (!bridge) {
        return;
    }

    function asText(value) {
        return value === undefined || value === null ? null : String(value);
    }

    var storedResult = null;

    window.setStepResult = function (value) {
        storedResult = asText(value);
    };

    if (typeof window.getStepResult !== 'function') {
        window.getStepResult = function () {
            return storedResult;
        };
    }

    function currentResult(result) {
        if (result === undefined && typeof window.getStepResult === 'function') {
            return asText(window.getStepResult());
        }
        return asText(result);
    }

    window.updateSettings = function (canGoBackward, canSkip, canGoForward) {
        bridge.updateSettings(!!canGoBackward, !!canSkip, !!canGoForward);
    };

    window.goForward = function (result) {
        bridge.goForward(currentResult(result));
    };

    window.goBackward = function (result) {
        bridge.goBackward(currentResult(result));
    };

    window.skip = function () {
        bridge.skip();
    };

    if (typeof window.onAxonWebViewReady === 'function') {
        window.onAxonWebViewReady();
    } else {
        window.updateSettings(true, window.stepIsOptional === true, true);
    }
})(window);
