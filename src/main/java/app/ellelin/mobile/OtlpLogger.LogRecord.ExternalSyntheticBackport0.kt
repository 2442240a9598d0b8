package app.ellelin.mobile
