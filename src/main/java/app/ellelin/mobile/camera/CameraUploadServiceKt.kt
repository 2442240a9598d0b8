package app.ellelin.mobile.camera
