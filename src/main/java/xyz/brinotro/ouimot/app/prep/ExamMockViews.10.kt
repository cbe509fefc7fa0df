package xyz.brinotro.ouimot.app.prep
