// Helpers injected into the page of a web view survey step (RSWebViewLayout, after each page load).
// The native side is the JavaScript interface registered under md_webview_javascript_prefix
// ("AxonWebView"): updateSettings(canGoBackward, canSkip, canGoForward), getStepResult(result),
// goForward(result), goBackward(result) and skip(). The page keeps its answer with setStepResult;
// Next, Save and Cancel read it back through getStepResult (md_webview_javascript_get_result).
(function (bridge) {
    var stepResult = null;

    function asText(value) {
        return value === undefined || value === null ? null : String(value);
    }

    window.setStepResult = function (value) {
        stepResult = asText(value);
    };

    window.getStepResult = function () {
        return stepResult;
    };

    // Which of the survey's buttons the page allows: back, skip (optional steps only) and next.
    window.updateSettings = function (canGoBackward, canSkip, canGoForward) {
        bridge.updateSettings(!!canGoBackward, !!canSkip, !!canGoForward);
    };

    // Saves the answer (checked against the step's result type) and moves on.
    window.goForward = function (value) {
        if (arguments.length > 0) {
            window.setStepResult(value);
        }
        bridge.goForward(stepResult);
    };

    // Keeps the answer as it is and goes to the previous step.
    window.goBackward = function (value) {
        if (arguments.length > 0) {
            window.setStepResult(value);
        }
        bridge.goBackward(stepResult);
    };

    // Leaves the step without an answer.
    window.skip = function () {
        bridge.skip();
    };
})(window.AxonWebView);
