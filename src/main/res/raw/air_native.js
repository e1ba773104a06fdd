// Injected by MainActivity into every page: tells the web app that it runs inside the Android app.
window.airNative = { platform: 'android' };
