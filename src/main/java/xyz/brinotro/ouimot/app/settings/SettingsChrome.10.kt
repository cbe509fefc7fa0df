package xyz.brinotro.ouimot.app.settings
